/*
 * Binds to OpenVpnService on construction, starting it first when asked, and once bound adds
 * itself to the service's connectors so it gets the service's reports on the main thread. Each
 * report keeps the new byte totals in newStats and the change since the previous report in
 * deltaStats, then calls the subclass's onUpdate. stop removes the connector from the service and
 * unbind releases the binding.
 */
package com.lanvavio.tech.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** On each report of OpenVpnService: newStats the byte totals, deltaStats the difference, then onUpdate. */
public abstract class VPNConnector {

    public static class Stats {
        public long rxBytes, txBytes;
    }

    public OpenVpnService service;
    public final Stats newStats = new Stats();
    public final Stats deltaStats = new Stats();

    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding completes asynchronously, so service stays null, and stop() would fail,
            // until this callback has run.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public VPNConnector(Context context, boolean startService) {
        this.context = context;
        Intent intent = new Intent(context, OpenVpnService.class);
        if (startService) {
            context.startService(intent);
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService s);

    void report(long rxBytes, long txBytes) {
        // Each difference is taken before newStats is overwritten; the first report's difference
        // equals its totals because newStats starts at zero.
        deltaStats.rxBytes = rxBytes - newStats.rxBytes;
        deltaStats.txBytes = txBytes - newStats.txBytes;
        newStats.rxBytes = rxBytes;
        newStats.txBytes = txBytes;
        onUpdate(service);
    }

    public void stop() {
        service.connectors.remove(this);
    }

    public void unbind() {
        context.unbindService(connection);
    }
}
