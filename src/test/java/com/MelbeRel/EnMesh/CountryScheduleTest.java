/*
 * Robolectric tests of the country code and scheduled reboot settings pages, run inside the
 * logged-in home activity that LoggedInCase provides. Each test swaps a page into R.id.flContent,
 * drives its views, and checks the body the test router last received for SetCountryCode or
 * SetScheduleReboot. The last test checks that home.busy is cleared when the page is left mid-save
 * or the request cannot be sent.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import core.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CountryScheduleTest extends LoggedInCase {


    /**
     * commit is asynchronous, so getView stays null until the main looper runs the transaction;
     * waitFor polls until it has.
     */
    private View open(Fragment page) throws Exception {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, page).commit();
        TestSupport.waitFor(() -> page.getView() != null);
        return page.getView();
    }

    /** Replaces the page at once, before any reply already on its way is handled. */
    private void leave() {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, SettingsFragment.newInstance()).commitNow();
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet, so
        // callers wait for position 3 before calling this.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void countryListPreselectsSessionCodeAndSavesPickedCode() throws Exception {
        // Session code 124 must preselect row 1, and save stays disabled until a different row is
        // picked.
        AppSettings.getDeviceInfo().countryCode = 124;
        View page = open(new CountryCodeFragment());
        RecyclerView list = page.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertTrue(((RadioButton) row(list, 1).findViewById(R.id.radio_country)).isChecked());
        assertFalse(page.findViewById(R.id.save_layout).isEnabled());

        // The list is single-choice: picking row 3 unchecks row 1. The notify dialog appearing
        // marks the finished save, and row 3's code, 76, is what gets sent.
        row(list, 3).performClick();
        TestSupport.waitFor(() -> ((RadioButton) row(list, 3).findViewById(R.id.radio_country)).isChecked());
        assertFalse(((RadioButton) row(list, 1).findViewById(R.id.radio_country)).isChecked());
        page.findViewById(R.id.save_layout).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager()
                .findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null);
        assertEquals(76, router.lastBody("SetCountryCode").getInt("CountryCode"));
    }

    @Test
    public void scheduleShowsRouterValuesKeepsOneDayAndSaves() throws Exception {
        // The router's schedule loads as 03 : 00 with odd indexes checked; the array runs Sunday
        // to Saturday, so Mon, Wed and Fri start checked.
        View page = open(new ScheduleRebootFragment());
        TextView time = page.findViewById(R.id.tv_time);
        TestSupport.waitFor(() -> time.getText().toString().equals("03 : 00"));
        int[] days = {R.id.rb_sun, R.id.rb_mon, R.id.rb_tue, R.id.rb_wed, R.id.rb_thu, R.id.rb_fri, R.id.rb_sat};
        CheckBox[] boxes = new CheckBox[7];
        for (int i = 0; i < 7; i++) {
            boxes[i] = page.findViewById(days[i]);
            assertEquals(i % 2 == 1, boxes[i].isChecked());
        }

        // Trace from Mon, Wed, Fri: Mon off, Wed off, then the Fri click is refused because at
        // least one day must stay checked. Sun on, Wed on, Sat on, and Fri off leave indexes 0, 3
        // and 6.
        boxes[1].performClick();
        boxes[3].performClick();
        boxes[5].performClick();
        assertTrue(boxes[5].isChecked());
        boxes[0].performClick();
        boxes[3].performClick();
        boxes[6].performClick();
        boxes[5].performClick();

        // The dialog's first NumberPicker sets the hour and the second the minute; minute wheel
        // index 1 shows as 30.
        page.findViewById(R.id.rl_time).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(7);
        wheels.get(1).setValue(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> time.getText().toString().equals("07 : 30"));

        // A successful save returns to SettingsFragment. The body carries Day as comma-separated
        // indexes with Sunday as 0, Time as HH:mm, and Enable as 1.
        page.findViewById(R.id.tv_save).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent)
                instanceof SettingsFragment);
        JSONObject sent = router.lastBody("SetScheduleReboot");
        assertEquals("0,3,6", sent.getString("Day"));
        assertEquals("07:30", sent.getString("Time"));
        assertEquals(1, sent.getInt("Enable"));
    }

    @Test
    public void failedScheduleSaveShowsError() throws Exception {
        View page = open(new ScheduleRebootFragment());
        TestSupport.waitFor(() -> ((TextView) page.findViewById(R.id.tv_time)).getText().toString().equals("03 : 00"));
        // Stopping the router after the page has loaded makes only the save fail, and the failure
        // must show the error_save_failed message.
        router.stop();
        page.findViewById(R.id.tv_save).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.error_save_failed), message.getText().toString());
    }

    @Test
    public void leavingBeforeTheSaveReplyOrUnableToSendClearsProgress() throws Exception {
        View country = open(new CountryCodeFragment());
        RecyclerView list = country.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        row(list, 3).performClick();
        country.findViewById(R.id.save_layout).performClick();
        // The page is left right after save; drainConnector then runs the pending request and its
        // reply, and the reply must not leave the progress state set.
        leave();
        TestSupport.drainConnector();
        assertFalse(home.busy);

        View schedule = open(new ScheduleRebootFragment());
        TestSupport.waitFor(() -> ((TextView) schedule.findViewById(R.id.tv_time)).getText().toString().equals("03 : 00"));
        schedule.findViewById(R.id.tv_save).performClick();
        leave();
        TestSupport.drainConnector();
        assertFalse(home.busy);

        // With no session the request never starts: opening the page must not set busy, and save
        // shows the error synchronously, with no wait.
        AppSettings.loggedIn = false;
        View unsent = open(new ScheduleRebootFragment());
        assertFalse(home.busy);
        unsent.findViewById(R.id.tv_save).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.error_save_failed), message.getText().toString());
        assertFalse(home.busy);
    }

    /**
     * Depth-first walk that collects pickers in view order, which puts the hour wheel before the
     * minute wheel.
     */
    private static void collect(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
