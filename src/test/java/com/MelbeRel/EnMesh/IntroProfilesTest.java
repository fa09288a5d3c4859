/*
 * Drives the intro tour and the saved-profile screens under Robolectric. The tour test follows the
 * Intent that the login screen's tour link starts, pages the ViewPager, and reads which drawable
 * backs the indicator view. The profile tests log in to two local routers through TestSupport so
 * that two profiles exist. They then open the profile list from the login screen's profile button
 * and check its rows, the result handed back to the login screen, and a deletion that is still
 * there in a fresh activity. Routers are kept in fields so the @After method can stop them even
 * when an assertion fails first.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import devices.RouterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroProfilesTest {

    /**
     * Only the profile tests set these; the tour test leaves both null, which is why stopRouters
     * checks each one before stopping it.
     */
    private RouterStandIn first, second;

    @After
    public void stopRouters() {
        if (first != null) first.stop();
        if (second != null) second.stop();
    }

    /**
     * Returns the resource id that the indicator's background drawable was inflated from, so each
     * page maps to a distinct drawable such as img_tour_5dots_3 for the third page.
     */
    private static int dot(Activity tour) {
        return shadowOf(tour.findViewById(R.id.radio).getBackground()).getCreatedFromResId();
    }

    @Test
    public void tourPagingMovesDotsAndDoneCloses() {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.findViewById(R.id.tv_tour).performClick();
        // The tour is not launched by Robolectric on its own, so the started Intent is captured
        // and used to build the tour activity with whatever extras the login screen put in.
        Intent intent = shadowOf(login).getNextStartedActivity();
        Activity_introduction_pager tour = Robolectric.buildActivity(Activity_introduction_pager.class, intent).setup().get();
        assertEquals(R.drawable.img_tour_5dots_1, dot(tour));
        ViewPager pager = tour.findViewById(R.id.viewpager);
        // Position 2 is the third of five pages, so the drawable with the third dot lit is
        // expected.
        pager.setCurrentItem(2);
        assertEquals(R.drawable.img_tour_5dots_3, dot(tour));
        pager.setCurrentItem(4);
        // After paging to the last page, the looper is idled so any posted UI work runs before the
        // dot is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.img_tour_5dots_5, dot(tour));
        // The done button is looked up through the pager's view hierarchy rather than the
        // activity's.
        pager.findViewById(R.id.btn_done).performClick();
        assertTrue(tour.isFinishing());
    }

    /**
     * Logs in to two stand-ins with different credentials (the second twice: its profile is replaced, not
     * added again), then opens the profile list from the login screen.
     */
    private Activity_profile_selection twoProfiles(Activity_Login login) throws Exception {
        // Each router is started before its login so the address setting points at it; startRouter
        // also drops the session left by the previous login.
        first = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.login(TestSupport.USER, TestSupport.PASSWORD);
        second = TestSupport.startRouter("second", "other-pw");
        TestSupport.login("second", "other-pw");
        TestSupport.login("second", "other-pw");
        login.findViewById(R.id.btn_profile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Asserts the list is started for a result with request code 1; tappedProfileFillsLogin
        // later feeds the list's result back to the login screen by hand.
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(Activity_profile_selection.class, started.intent).setup().get();
    }

    private static String[] names(Activity profiles) {
        // Idles first so the adapter's rows are laid out; getChildCount only counts rows that
        // exist as child views.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = profiles.findViewById(R.id.list_devices);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_username)).getText().toString();
        return names;
    }

    private static void tap(Activity profiles, int position) {
        ListView list = profiles.findViewById(R.id.list_devices);
        // Fires the item click with the row view at that position and uses the position as the id
        // as well.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void tappedProfileFillsLogin() throws Exception {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        Activity_profile_selection profiles = twoProfiles(login);
        // Profiles are listed in login order, with admin first; the repeated login as second added
        // no third row.
        assertEquals("admin,second", String.join(",", names(profiles)));
        tap(profiles, 1);
        assertTrue(profiles.isFinishing());
        // Robolectric does not deliver activity results by itself, so the list's result code and
        // Intent are passed to the login screen here.
        shadowOf(login).receiveResult(profiles.getIntent(), shadowOf(profiles).getResultCode(), shadowOf(profiles).getResultIntent());
        assertEquals("second", ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
        assertEquals("other-pw", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
    }

    @Test
    public void deletingCheckedProfileKeepsOtherAfterRestart() throws Exception {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        Activity_profile_selection profiles = twoProfiles(login);
        View ok = profiles.findViewById(R.id.tv_ok);
        // Delete mode starts with OK disabled until at least one profile is checked.
        profiles.findViewById(R.id.btn_delete).performClick();
        assertFalse(ok.isEnabled());
        // Called only for its looper idle, so the rows exist as child views before tap reads them.
        names(profiles);
        tap(profiles, 0);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // After confirming, only the unchecked profile remains.
        assertEquals("second", String.join(",", names(profiles)));
        // A new activity built without an Intent reads the stored profiles again, which shows that
        // the deletion was persisted and not just taken out of the adapter.
        Activity restarted = Robolectric.buildActivity(Activity_profile_selection.class).setup().get();
        assertEquals("second", String.join(",", names(restarted)));
    }
}
