/*
 * Robolectric tests of HomeActivity's drawer navigation, settings rows, busy state and firmware
 * update countdown, on the logged-in home that LoggedInCase provides. Fragment commits and posted
 * view updates run only when the main looper idles, so page() idles it before reading the content
 * fragment.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.trendnet.meshapp.R;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends LoggedInCase {


    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * The drawer opens without animation, so it counts as open at once; performIdentifierAction
     * runs the same handler as tapping the item.
     */
    private void pick(int menuId) {
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) home.findViewById(R.id.vNavigation)).getMenu().performIdentifierAction(menuId, 0);
    }

    @Test
    public void drawerAndSettingsRowsOpenTheirPages() {
        // Home starts on SessionState, the drawer shows the version title, and the diagnosis item
        // is hidden.
        assertTrue(page() instanceof SessionState);
        NavigationView navigation = home.findViewById(R.id.vNavigation);
        assertEquals("v1.1.2001160", navigation.getMenu().findItem(R.id.menu_status2).getTitle().toString());
        assertFalse(navigation.getMenu().findItem(R.id.menu_diagnosis).isVisible());

        pick(R.id.menu_user);
        assertTrue(page() instanceof ParentalControlRuleListFragment);

        int[] rows = {R.id.row_internet, R.id.row_countrycode, R.id.row_schedule};
        Class<?>[] pages = {SettingsWanFragment.class, CountryCodeFragment.class, ScheduleRebootFragment.class};
        // Each settings row opens its page and pushes a back stack entry named SettingsFragment;
        // the drawer pick reopens SettingsFragment before every row.
        for (int i = 0; i < rows.length; i++) {
            pick(R.id.menu_settings);
            assertTrue(page() instanceof SettingsFragment);
            page().getView().findViewById(rows[i]).performClick();
            assertTrue(pages[i].isInstance(page()));
            assertEquals("SettingsFragment", home.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        }

        // Tapping the title returns to the SessionState page.
        home.findViewById(R.id.ivTitle).performClick();
        assertTrue(page() instanceof SessionState);
    }

    @Test
    public void busyLocksDrawerAndHidesMenuItems() {
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContent, RuleInfoFragment.newInstance(0)).commit();
        page();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_save).isVisible());
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);

        // Busy locks the drawer closed, hides the page's save action and disables the title.
        // Clearing busy unlocks the drawer and shows save again.
        home.showProgress(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertFalse(toolbar.getMenu().findItem(R.id.action_save).isVisible());
        assertFalse(home.findViewById(R.id.ivTitle).isEnabled());

        home.showProgress(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(toolbar.getMenu().findItem(R.id.action_save).isVisible());
    }

    @Test
    public void updateCountdownEndsOnLoginScreen() {
        FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
        dialog.show(home.getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
        // With a 5 s wait, the dialog is still showing after 3 s, and by 6 s the login screen has
        // been started.
        dialog.startWaiting(home, "test", 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dialog.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Login.class.getName(), next.getComponent().getClassName());
    }
}
