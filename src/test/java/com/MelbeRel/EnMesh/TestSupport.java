package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.trendnet.meshapp.R;

import core.AppConfig;
import core.AppSettings;
import devices.RouterStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the router stand-in on loopback, points the app's router address setting at it, and runs
 * the main looper while the connector's worker thread answers.
 */
public class TestSupport {

    public static final String USER = "admin";
    public static final String PASSWORD = "secret123";
    /** The controller of the last home screen opened by home(). */
    public static ActivityController<HomeActivity> homeScreen;

    /** A fresh stand-in with the given credentials; the session of an earlier test is dropped. */
    public static RouterStandIn startRouter(String username, String password) throws Exception {
        RouterStandIn router = RouterStandIn.start(username, password);
        AppConfig.prefs().edit().putString("router_address", "127.0.0.1:" + router.port).commit();
        AppConfig.refresh();
        AppSettings.loggedIn = false;
        AppSettings.getSession().sessionId = null;
        return router;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the connector's one worker has delivered every result asked for before. */
    public static void drainConnector() throws InterruptedException {
        final boolean[] done = {false};
        connect.MeshHttpConnector.GetLanSettings(AppConfig.host, AppConfig.port, new android.os.Handler() {
            public void handleMessage(android.os.Message message) {
                done[0] = true;
            }
        }, 1);
        waitFor(() -> done[0]);
    }

    /** Logs in through the login screen and returns the intent it started (HomeActivity on success). */
    public static Intent login(String username, String password) throws Exception {
        ActivityController<Activity_Login> controller = Robolectric.buildActivity(Activity_Login.class).setup();
        Activity_Login login = controller.get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in to a fresh stand-in with USER/PASSWORD and opens the home screen. */
    public static HomeActivity home() throws Exception {
        Intent intent = login(USER, PASSWORD);
        homeScreen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return homeScreen.get();
    }
}
