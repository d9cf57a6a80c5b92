/*
 * Robolectric entry point that opens ConnectActivity with a real OpenVpnService answering its
 * bindService calls. The start test copies every system property into the app's preference file,
 * opens the activity and prints the text of each visible TextView, depth first.
 * ConnectionFragmentTest reuses open and drives the service through the static field.
 */
package com.lanvavio.tech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavio.tech.NewDashboard.ConnectActivity;
import com.lanvavio.tech.core.OpenVpnService;
import com.lanvavio.tech.utilities.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here (mvn test -Dtest=Start): stores the -D options (such as
 * -Dserver_name=) as preferences, opens ConnectActivity and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Replaced on each open, so it always refers to the service made for the latest activity.
     */
    public static OpenVpnService service;

    /** Opens ConnectActivity; bindService gets a new OpenVpnService. */
    public static ActivityController<ConnectActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(OpenVpnService.class);
        // Robolectric answers bindService for this component with this binder, so a VPNConnector
        // in the app receives this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(null));
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        // Runs pending main-looper work, such as onServiceConnected and posted service reports,
        // before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PrefManager.PREF_NAME, 0).edit();
        // Each property becomes a string entry under its own name, so -Dserver_name=Tokyo lands
        // under the SERVER_NAME key; JVM properties are copied as well.
        System.getProperties().forEach((key, value) -> editor.putString(key.toString(), value.toString()));
        // commit writes synchronously, so the values are in place before the activity reads them.
        editor.commit();
        print(open().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        // Children of every ViewGroup are visited, hidden or not, while isShown keeps hidden text
        // from being printed.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
