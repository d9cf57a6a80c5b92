/*
 * Bound service holding the tunnel's state code, its byte totals and one pending prompt. Each
 * setter stores its value and posts to the main looper a pass over the registered VPNConnectors,
 * which register themselves through LocalBinder, and each receives the byte totals as they were at
 * that call. stopVPN resets the state to 6 before stopping itself, and startActiveDialog shows a
 * pending prompt once in a given activity. The static formatter turns byte counts into text with
 * SI or binary prefixes.
 */
package com.lanvavio.tech.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the OpenConnect tunnel: it reports its state (1 authenticating, 3 authenticated,
 * 5 connected, 6 disconnected), byte totals and prompts here, and each bound VPNConnector is told.
 */
public class OpenVpnService extends Service {

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final List<VPNConnector> connectors = new ArrayList<>();
    /**
     * Starts at 6, the code that getConnectionStateName reports as DISCONNECTED.
     */
    private int connectionState = 6;
    private long rxBytes, txBytes;
    private String pendingPrompt;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public String getConnectionStateName() {
        // Any code not listed here, such as 2 or 4, gives UNKNOWN.
        switch (connectionState) {
            case 1: return "AUTHENTICATING";
            case 3: return "AUTHENTICATED";
            case 5: return "CONNECTED";
            case 6: return "DISCONNECTED";
            default: return "UNKNOWN";
        }
    }

    public void setConnectionState(int state) {
        connectionState = state;
        tellConnectors();
    }

    public void setByteCount(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        tellConnectors();
    }

    public void setPrompt(String message) {
        pendingPrompt = message;
        tellConnectors();
    }

    private void tellConnectors() {
        // The totals are copied before posting, so two setByteCount calls before the looper runs
        // give two reports, (1000, 500) then (3500, 1700), and not the last values twice.
        final long rx = rxBytes, tx = txBytes;
        mainHandler.post(() -> {
            // Iterating a copy lets a connector remove itself through stop() during its report
            // without a ConcurrentModificationException.
            for (VPNConnector connector : new ArrayList<>(connectors)) {
                connector.report(rx, tx);
            }
        });
    }

    public void stopVPN() {
        connectionState = 6;
        tellConnectors();
        stopSelf();
    }

    public void startActiveDialog(Activity activity) {
        // The prompt is cleared once shown, so later calls show nothing until setPrompt stores a
        // new one.
        if (pendingPrompt != null) {
            new AlertDialog.Builder(activity).setMessage(pendingPrompt).setPositiveButton(android.R.string.ok, null).show();
            pendingPrompt = null;
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit stay whole bytes, e.g. 999 gives "999 B".
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = 0;
        double value = bytes;
        // Dividing until the value is below one unit counts the steps in exp, which picks the
        // prefix letter at exp - 1; 1536 binary gives 1.5 with 'K' and "i", so "1.5 KiB", and
        // 999999 SI gives 999.999, printed by %.1f as "1000.0 kB".
        while (value >= unit) {
            value /= unit;
            exp++;
        }
        return String.format("%.1f %c%sB", value, (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1), si ? "" : "i");
    }
}
