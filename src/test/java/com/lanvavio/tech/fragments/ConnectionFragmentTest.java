/*
 * Checks ConnectionFragment inside ConnectActivity, driving it two ways: through Start.service's
 * setters with codes 1, 3, 5 and 6 in mode "1", and through the VpnStatus stub's reportState and
 * reportByteCount in mode "2". Each test first seeds the server name, mode and connection state in
 * preferences, then opens the screen through Start.open. Because the service only posts its
 * reports, tests that use it must idle the main looper before asserting. The @After step runs the
 * activity down through pause, stop and destroy.
 */
package com.lanvavio.tech.fragments;

import static com.lanvavio.tech.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE.*;
import static com.lanvavio.tech.core.OpenVpnService.humanReadableByteCount;
import static de.blinkt.openvpn.core.VpnStatus.*;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanvavio.tech.NewDashboard.ConnectActivity;
import com.lanvavio.tech.R;
import com.lanvavio.tech.Start;
import com.lanvavio.tech.utilities.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;

    private void open(String vpnMode, ConnectActivity.VPN_CONNECTION_STATE state) {
        // commit is synchronous, so the fragment sees these values when the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefManager.PREF_NAME, 0).edit()
                .putString(PrefManager.VPN_MODE, vpnMode).putString(PrefManager.SERVER_NAME, "Tokyo")
                .putString(PrefManager.CONNECTION_STATE, state.name()).commit();
        controller = Start.open();
        activity = controller.get();
    }

    @After
    public void close() {
        // The null check lets a test close early itself without the @After step closing the same
        // controller twice.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void report(int state) {
        Start.service.setConnectionState(state);
        // setConnectionState only posts the report; idling delivers it to the connector before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Totals go to the volume labels and differences to the speed labels, all in SI units.
     */
    private void assertTraffic(long rxTotal, long txTotal, long rxDiff, long txDiff) {
        assertEquals(humanReadableByteCount(rxTotal, true), text(R.id.download_volume_text));
        assertEquals(humanReadableByteCount(txTotal, true), text(R.id.upload_volume_text));
        assertEquals(humanReadableByteCount(rxDiff, true), text(R.id.download_speed_text));
        assertEquals(humanReadableByteCount(txDiff, true), text(R.id.upload_speed_text));
    }

    @Test
    public void opensWithServerNameAndVersion() {
        open("1", DISCONNECTED);
        // "Tokyo" comes from the SERVER_NAME entry seeded by open.
        assertEquals("    Tokyo Connected    ", text(R.id.server_connectedText));
        assertEquals("V.1.0", text(R.id.version_text));
    }

    @Test
    public void attachingToAnActivityThatIsNoListenerFails() {
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Any RuntimeException passes as long as its message ends with the listener interface's
        // name, which a plain FragmentActivity does not implement.
        assertTrue(assertThrows(RuntimeException.class, () -> other.getSupportFragmentManager().beginTransaction()
                .add(new ConnectionFragment(), "x").commitNow()).getMessage().endsWith("OnFragmentInteractionListener"));
    }

    @Test
    public void serviceAuthenticationStatesSetTheTextAndShowThePromptOnce() {
        open("1", CONNECTING);
        // The prompt is stored before state 1 is reported; since the service clears it once shown,
        // the report of 3 must not show a second dialog, which assertSame checks.
        Start.service.setPrompt("Enter the code");
        report(1);
        assertEquals(activity.getString(R.string.app_name) + " Authenticating ...", text(R.id.connecting_text));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the code", shadowOf(dialog).getMessage().toString());
        report(3);
        assertEquals(activity.getString(R.string.app_name) + " Authenticated ...", text(R.id.connecting_text));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceConnectedShowsTotalsAndDifferences() {
        open("1", CONNECTING);
        // Three reports are posted before one idle; the byte counts are delivered in order, so the
        // second minus the first gives 2500 and 1200.
        Start.service.setConnectionState(5);
        Start.service.setByteCount(1000, 500);
        Start.service.setByteCount(3500, 1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connected_layout).getVisibility());
        assertTraffic(3500, 1700, 2500, 1200);
    }

    /**
     * Closes at its end so that the second call in the same test starts from a fresh activity and
     * service.
     */
    private void assertButtonStopsTheService(int stateBefore, int button) {
        open("1", CONNECTING);
        report(stateBefore);
        activity.findViewById(button).performClick();
        // A click must leave state 6, stopSelf called, DISCONNECTED stored and the activity
        // finishing.
        assertEquals(6, Start.service.getConnectionState());
        assertTrue(shadowOf(Start.service).isStoppedBySelf());
        assertEquals(DISCONNECTED, new PrefManager(activity).getConnectionState());
        assertTrue(activity.isFinishing());
        close();
    }

    @Test
    public void cancelAndDisconnectStopTheService() {
        assertButtonStopsTheService(1, R.id.cancel_connection);
        assertButtonStopsTheService(5, R.id.disconnect_connection);
    }

    @Test
    public void closingTheScreenStopsAServiceThatIsUpOnly() {
        open("1", CONNECTING);
        report(3);
        // Closing at state 3 must stop the service; the second open gets a new service still at
        // its initial 6, and closing then must not stop it.
        close();
        assertEquals(6, Start.service.getConnectionState());
        assertTrue(shadowOf(Start.service).isStoppedBySelf());

        open("1", CONNECTING);
        close();
        assertFalse(shadowOf(Start.service).isStoppedBySelf());
    }

    @Test
    public void byteCountUnits() {
        assertEquals("999 B", humanReadableByteCount(999, true));
        assertEquals("1.0 kB", humanReadableByteCount(1000, true));
        assertEquals("1.5 KiB", humanReadableByteCount(1536, false));
        // 3L << 30 is 3221225472 bytes; three divisions by 1024 give 3.0 with 'G', so "3.0 GiB".
        assertEquals("3.0 GiB", humanReadableByteCount(3L << 30, false));
    }

    @Test
    public void engineStatesMoveTheBarOnlyWhileConnecting() {
        // With DISCONNECTED stored, the first engine report is expected to leave the bar at 0.
        open("2", DISCONNECTED);
        ProgressBar bar = activity.findViewById(R.id.ProgressBar_connect);
        reportState("AUTH", LEVEL_CONNECTING);
        assertEquals(0, bar.getProgress());

        // With CONNECTING now stored, each of the seven states is expected to move the bar in
        // steps of 15, from 0 for CONNECTING to 90 for ADD_ROUTES.
        new PrefManager(activity).setConnectionState(CONNECTING);
        String[] states = {"CONNECTING", "TCP_CONNECT", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"};
        for (int i = 0; i < states.length; i++) {
            reportState(states[i], LEVEL_CONNECTING);
            assertEquals(15 * i, bar.getProgress());
        }
        assertEquals(activity.getString(R.string.app_name) + " ADD_ROUTES...", text(R.id.connecting_text));
        reportState("RECONNECTING", LEVEL_CONNECTING);
        // RECONNECTING is expected to leave the bar where ADD_ROUTES put it.
        assertEquals(90, bar.getProgress());
        reportState("CONNECTED", LEVEL_CONNECTED);
        assertEquals(100, bar.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connected_layout).getVisibility());
    }

    @Test
    public void engineByteCountsFillTheTrafficLabels() {
        open("2", CONNECTED);
        // The stub diffs each total against the previous call, so the second call gives
        // differences of 2500 and 1200.
        reportByteCount(1000, 500);
        reportByteCount(3500, 1700);
        assertTraffic(3500, 1700, 2500, 1200);

        ((ConnectionFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .receiveTraffic(null, "7 B", null, null);
        // The direct call passes null for three labels and is expected to leave them unchanged, so
        // only the upload speed changes, to "7 B".
        assertTraffic(3500, 1700, 2500, 7);
    }
}
