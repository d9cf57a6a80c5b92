/*
 * Puts the connection screen's fragment in the activity's content area and, from onResume to
 * onPause only, registers with VpnStatus so that each engine state and byte count goes straight to
 * that fragment. Byte counts are first turned into SI text by
 * OpenVpnService.humanReadableByteCount. Both the cancel and disconnect callbacks from the
 * fragment store DISCONNECTED in preferences and finish the activity.
 */
package com.lanvavio.tech.NewDashboard;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanvavio.tech.core.OpenVpnService;
import com.lanvavio.tech.fragments.ConnectionFragment;
import com.lanvavio.tech.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

/** Hosts the connection screen and hands it the OpenVPN engine's reports while shown. */
public class ConnectActivity extends FragmentActivity implements ConnectionFragment.OnFragmentInteractionListener,
        VpnStatus.StatusListener {

    public enum VPN_CONNECTION_STATE {CONNECTED, CONNECTING, DISCONNECTED}

    private PrefManager prefManager;
    private ConnectionFragment connectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores it and a second add would stack two; commitNow makes it attached before
        // the lookup below.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ConnectionFragment.newInstance(null, null)).commitNow();
        }
        // The fragment is looked up instead of kept from newInstance so that a restored fragment
        // is found as well.
        connectionFragment = (ConnectionFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only while resumed keeps reports from reaching the fragment while the screen
        // is paused; onPause undoes this before calling super.
        VpnStatus.addStatusListener(this);
    }

    @Override
    protected void onPause() {
        VpnStatus.removeStatusListener(this);
        super.onPause();
    }

    @Override
    public void stateReported(String state, VpnStatus.ConnectionStatus level) {
        connectionFragment.connectionState(level);
    }

    @Override
    public void byteCountReported(long in, long out, long diffIn, long diffOut) {
        // Differences come first and totals second, e.g. diffIn 2500 becomes "2.5 kB" and in 3500
        // becomes "3.5 kB".
        connectionFragment.receiveTraffic(OpenVpnService.humanReadableByteCount(diffIn, true),
                OpenVpnService.humanReadableByteCount(diffOut, true),
                OpenVpnService.humanReadableByteCount(in, true),
                OpenVpnService.humanReadableByteCount(out, true));
    }

    public void cancelConnection() {
        // The state is stored before finish so that whatever reads preferences next already sees
        // DISCONNECTED.
        prefManager.setConnectionState(VPN_CONNECTION_STATE.DISCONNECTED);
        finish();
    }

    public void disconenctConnection(boolean showMessage) {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }
}
