/*
 * Exercises the login flow against a local RouterStandIn that each test starts through
 * TestSupport, which also points the app's router address at it. A successful login is checked
 * through the AppSettings state and the Intent the login screen starts; failures are checked
 * through the latest dialog's message. The last test pauses and stops HomeActivity, moves the main
 * looper's clock past sixty seconds, and checks that a logout is sent and that the login screen
 * starts on return. Every test assigns router first, so the @After stop always has a value.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import core.AppSettings;
import devices.RouterStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private RouterStandIn router;

    @After
    public void stopRouter() {
        router.stop();
    }

    @Test
    public void loginFillsSessionAndOpensHome() throws Exception {
        router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        Intent next = TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppSettings.isLoggedIn());
        // The account stored for the session must be the username the router actually received in
        // its Login request body.
        assertEquals(router.lastBody("Login").getString("Username"), AppSettings.getLoginInfo().account);
        // The host is the loopback address that startRouter wrote into the router address setting.
        assertEquals("127.0.0.1", AppSettings.getLoginInfo().host);
        assertNotNull(AppSettings.getSession().sessionId);
        assertEquals(840, AppSettings.getDeviceInfo().countryCode);
        assertEquals(0, AppSettings.getDomain());
    }

    @Test
    public void refusedLoginShowsRouterAnswerAndStays() throws Exception {
        router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        // A refused login starts no activity, so login returns null.
        assertNull(TestSupport.login(TestSupport.USER, "wrong-password"));
        assertFalse(AppSettings.isLoggedIn());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Incorrect username or password"));
    }

    @Test
    public void routerDownGivesConnectionError() throws Exception {
        router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        // With nothing listening on the configured port, the request fails to connect, and the
        // generic connection error string is shown instead of a router message.
        router.stop();
        assertNull(TestSupport.login(TestSupport.USER, TestSupport.PASSWORD));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.trendnet.meshapp.R.string.error_connection),
                message.getText().toString());
    }

    @Test
    public void backgroundSixtySecondsLogsOut() throws Exception {
        router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        Intent home = TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        controller.pause().stop();
        // 59 seconds in the background still leaves the session logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(AppSettings.isLoggedIn());
        // Two more seconds cross the sixty-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The logged-out state is reached asynchronously, so waitFor keeps idling and polling, for
        // up to ten seconds, rather than asserting at once.
        TestSupport.waitFor(() -> !AppSettings.isLoggedIn());
        assertNotNull(router.lastBody("Logout"));
        // Bringing the home screen back after the logout must start the login screen; the start is
        // read from the application's shadow.
        controller.start().resume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
    }
}
