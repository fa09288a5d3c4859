/*
 * Robolectric tests of the easy setup walkthrough's last screens: the retry screen that resends
 * nodes that failed to join, the sync screen that adds them, and the finish screen. The first test
 * runs against a router started by TestSupport, counts its EzSetupAddMeshNotes requests, and
 * steers failures through failMacs, AppConfig.port and AppSettings.loggedIn. Navigation is checked
 * through the intents the shadow application records.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import connect.MeshHttpConnector.MeshNode;
import core.AppConfig;
import core.AppSettings;
import devices.RouterStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {

    /**
     * A and C are the nodes made to fail; B is always in the selection.
     */
    private static final String A = "02:aa:aa:aa:aa:15", B = "66:d1:a3:3c:9b:b1", C = "01:d1:a3:3c:9b:b1";

    /**
     * getNextStartedActivity consumes the intent, so each call moves on and returns null when
     * nothing new has started; the waits use peekNextStartedActivity so the intent stays for
     * next().
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static long adds(RouterStandIn router) {
        // Counts add attempts over the whole test, so the totals below accumulate: 3 after the
        // first tap and 4 after the successful one.
        return router.requests.stream().filter(r -> r.startsWith("EzSetupAddMeshNotes ")).count();
    }

    @Test
    public void failedNodesAreResentUntilTheyJoinThenSyncRunsToStep5() throws Exception {
        RouterStandIn router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        try {
            TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                    Activity_Walkthrough_easysetup_step5_fail_retry.class);
            // The rows follow failmaclist order, C then A, so Office comes before Kitchen, and B,
            // which did not fail, gets no row.
            intent.putStringArrayListExtra("failmaclist", new ArrayList<>(Arrays.asList(C, A)));
            intent.putExtra("selectedList", new ArrayList<>(Arrays.asList(
                    new MeshNode(A, "Kitchen"), new MeshNode(B, "Hall"), new MeshNode(C, "Office"))));
            Activity_Walkthrough_easysetup_step5_fail_retry retry =
                    Robolectric.buildActivity(Activity_Walkthrough_easysetup_step5_fail_retry.class, intent).setup().get();
            ListView list = retry.findViewById(R.id.list_devices);
            ListAdapter rows = list.getAdapter();
            assertEquals(2, rows.getCount());
            assertEquals("Office", ((TextView) rows.getView(0, null, list)).getText().toString());
            assertEquals("Kitchen", ((TextView) rows.getView(1, null, list)).getText().toString());

            // The router keeps failing both: one tap sends three requests, then gives up.
            router.failMacs.addAll(Arrays.asList(A, C));
            // The body's MacList keeps failmaclist order, and after three failures no screen is
            // started. drainConnector lets any pending reply run before the counts are checked.
            retry.findViewById(R.id.btn_done).performClick();
            TestSupport.waitFor(() -> adds(router) == 3);
            TestSupport.drainConnector();
            assertEquals(3, retry.retryTimes);
            assertEquals(3, adds(router));
            assertEquals(C, router.lastBody("EzSetupAddMeshNotes").getJSONArray("MacList").getString(0));
            assertEquals(A, router.lastBody("EzSetupAddMeshNotes").getJSONArray("MacList").getString(1));
            assertNull(next());

            // With no answer at all, the third empty result ends the tries without a crash.
            AppConfig.port = 1;
            // Nothing listens on port 1, so each attempt ends with no reply at all, and no request
            // reaches the router.
            retry.findViewById(R.id.btn_done).performClick();
            TestSupport.waitFor(() -> retry.retryTimes == 3);
            TestSupport.drainConnector();
            assertNull(next());
            // Restores the router's port so the later requests reach it.
            AppConfig.port = router.port;

            // Now they join: the sync screen opens with the listed nodes.
            router.failMacs.clear();
            // One more request, the fourth add, succeeds, and the sync intent carries only the two
            // retried nodes, not all three selected.
            retry.findViewById(R.id.btn_done).performClick();
            TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent syncIntent = next();
            assertEquals(Activity_Walkthrough_easysetup_sync.class.getName(), syncIntent.getComponent().getClassName());
            assertEquals(2, ((ArrayList<?>) syncIntent.getSerializableExtra("selectedList")).size());
            assertEquals(4, adds(router));

            // The sync screen adds them; a node that fails now opens the retry screen for it alone.
            router.failMacs.add(A);
            // The sync screen adds the two nodes itself; only A fails, so the retry intent lists A
            // alone but keeps both nodes in selectedList.
            Robolectric.buildActivity(Activity_Walkthrough_easysetup_sync.class, syncIntent).setup();
            TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent again = next();
            assertEquals(Activity_Walkthrough_easysetup_step5_fail_retry.class.getName(), again.getComponent().getClassName());
            assertEquals(Arrays.asList(A), again.getStringArrayListExtra("failmaclist"));
            assertEquals(2, ((ArrayList<?>) again.getSerializableExtra("selectedList")).size());

            // With no session the request can't start, and the timer runs to step 5.
            AppSettings.loggedIn = false;
            // With loggedIn false, the add cannot start and the progress text runs on its timer:
            // 0% at once, 50% after 75 s, and 100% after 76 s more. Only then does step 5 open and
            // the screen finish. The earlier retry intent was already consumed, so the null check
            // at 50% proves nothing opened early.
            Activity sync = Robolectric.buildActivity(Activity_Walkthrough_easysetup_sync.class, syncIntent).setup().get();
            TextView time = sync.findViewById(R.id.time);
            assertEquals("0%", time.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
            assertEquals("50%", time.getText().toString());
            assertNull(next());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
            assertEquals("100%", time.getText().toString());
            assertEquals(Activity_Walkthrough_easysetup_step5.class.getName(), next().getComponent().getClassName());
            assertTrue(sync.isFinishing());
        } finally {
            router.stop();
        }
    }

    @Test
    public void finishAddRestartsAt1to3() {
        // The exact flag check means add reopens step 1to3 with CLEAR_TOP alone, and finish closes
        // itself.
        Activity finish = Robolectric.buildActivity(Activity_Walkthrough_easysetup_step6_finish.class).setup().get();
        finish.findViewById(R.id.btn_add).performClick();
        Intent intent = next();
        assertEquals(Activity_Walkthrough_easysetup_1to3.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertTrue(finish.isFinishing());
    }

    @Test
    public void finishDoneLeavesForHomeWhenLoggedInElseLogin() {
        // needRefresh is cleared first, so seeing it true proves that done set it before opening
        // HomeActivity. Without a session, done opens Activity_Login as a new cleared task.
        AppSettings.loggedIn = true;
        HomeActivity.needRefresh = false;
        Robolectric.buildActivity(Activity_Walkthrough_easysetup_step6_finish.class).setup().get()
                .findViewById(R.id.btn_done).performClick();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(HomeActivity.needRefresh);

        AppSettings.loggedIn = false;
        Robolectric.buildActivity(Activity_Walkthrough_easysetup_step6_finish.class).setup().get()
                .findViewById(R.id.btn_done).performClick();
        Intent intent = next();
        assertEquals(Activity_Login.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
