/*
 * Typed access to the private preferences file lanvavio_prefs, holding the VPN mode, the server
 * name and the connection state stored as an enum constant's name.
 */
package com.lanvavio.tech.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvavio.tech.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;

/** The settings that the app's screens write and the connection screen reads. */
public class PrefManager {
    public static final String PREF_NAME = "lanvavio_prefs";
    public static final String VPN_MODE = "vpn_mode";
    public static final String SERVER_NAME = "server_name";
    public static final String CONNECTION_STATE = "connection_state";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getVpnMode() {
        // An unset mode reads as "1".
        return pref.getString(VPN_MODE, "1");
    }

    public String getServerName() {
        return pref.getString(SERVER_NAME, "");
    }

    public VPN_CONNECTION_STATE getConnectionState() {
        // A missing entry reads as DISCONNECTED, but a stored string that is not a constant's name
        // makes valueOf throw IllegalArgumentException.
        return VPN_CONNECTION_STATE.valueOf(
                pref.getString(CONNECTION_STATE, VPN_CONNECTION_STATE.DISCONNECTED.name()));
    }

    public void setConnectionState(VPN_CONNECTION_STATE state) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after this sees the new state.
        pref.edit().putString(CONNECTION_STATE, state.name()).apply();
    }
}
