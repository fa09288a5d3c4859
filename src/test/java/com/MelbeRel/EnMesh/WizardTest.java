/*
 * Robolectric tests that walk the setup wizard screen by screen: each test builds a step's
 * activity, fills its fields, presses Next and checks either the Intent that step starts or the
 * dialog it shows instead. The Intent returned from one step is handed to the next step's
 * activity, so later screens see what earlier ones collected. Static state (WifiSettings,
 * AppSettings, AppConfig prefs) is set before the activity that reads it is built. One test
 * answers GattConnectService from a MeshNodeStandIn over Robolectric's Bluetooth shadows.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.MelbeRel.EnMesh.ble.WifiSettings;
import com.trendnet.meshapp.R;

import core.AppConfig;
import core.AppSettings;
import devices.MeshNodeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * setup() runs the activity through create, start and resume, so listeners and field contents
     * are in place before a test types or clicks.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Robolectric records started activities instead of launching them; the shadow hands back the
     * next one, or null when the click started none, which the tests read as "the step refused to
     * go on".
     */
    private static Intent next(Activity activity) {
        activity.findViewById(R.id.btn_next).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message view of the latest dialog, as an AlertDialog lays it out; with no dialog
     * shown this throws a NullPointerException instead of failing an assertion.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void walkFromSuccessToFinalCheck() {
        // Set before the walk starts because step 10 is expected to show this SSID in its name
        // field.
        WifiSettings.ssid = "HomeMesh";
        Intent intent = next(open(Activity_Walkthrough_step_8_success.class, null));
        assertEquals(Activity_Walkthrough_step_9_loginpw.class.getName(), intent.getComponent().getClassName());

        Activity step9 = open(Activity_Walkthrough_step_9_loginpw.class, intent);
        type(step9, R.id.edit_username, "owner");
        type(step9, R.id.editText_Password, "wifipass1");
        intent = next(step9);

        // Step 10 gets step 9's Intent and is expected to show the password typed there.
        Activity step10 = open(Activity_Walkthrough_step_10_wifiinfo.class, intent);
        assertEquals("HomeMesh", text(step10, R.id.editText_Name));
        assertEquals("wifipass1", text(step10, R.id.editText_Password));
        intent = next(step10);

        Activity_Walkthrough_step_10_schedule_reboot schedule =
                open(Activity_Walkthrough_step_10_schedule_reboot.class, intent);
        ((CheckBox) schedule.findViewById(R.id.rb_sun)).setChecked(false);
        ((CheckBox) schedule.findViewById(R.id.rb_wed)).setChecked(false);
        // The pair (7, 1) is expected to reach the final check as the time string "07:30".
        schedule.onTimeSet(7, 1);
        intent = next(schedule);
        assertEquals(Activity_Walkthrough_step_11_finalcheck.class.getName(), intent.getComponent().getClassName());
        // The -1 default tells a missing extra apart from 0 (schedule off); 1 means the switch was
        // left on.
        assertEquals(1, intent.getIntExtra("PARAMS_KEY_SCHEDULE_ENABLE_INT", -1));
        // Days are listed by index, Sunday 0 to Saturday 6 as in the days array below, so
        // "1,2,4,5,6" is every day but the two unchecked ones.
        assertEquals("1,2,4,5,6", intent.getStringExtra("PARAMS_KEY_SCHEDULE_WEEKDAY_STRING"));
        assertEquals("07:30", intent.getStringExtra("PARAMS_KEY_SCHEDULE_TIME_STRING"));
    }

    @Test
    public void configuredSuccessLeadsToReloading() {
        // With the configured flag set, step 8 is expected to be titled "5." and to skip straight
        // to step 12.
        AppSettings.setConfigured(true);
        Activity step8 = open(Activity_Walkthrough_step_8_success.class, null);
        assertEquals("5.", text(step8, R.id.title));
        assertEquals(Activity_Walkthrough_step_12_reloading.class.getName(),
                next(step8).getComponent().getClassName());
    }

    @Test
    public void loginStepGatesShortPasswordAndRefusesSpaceInName() {
        Activity step9 = open(Activity_Walkthrough_step_9_loginpw.class, null);
        type(step9, R.id.edit_username, "my name");
        // Seven characters keep Next disabled; eight enable it, so the click reaches the name
        // check, which refuses the space with a dialog and starts nothing.
        type(step9, R.id.editText_Password, "1234567");
        assertFalse(step9.findViewById(R.id.btn_next).isEnabled());
        type(step9, R.id.editText_Password, "12345678");
        assertNull(next(step9));
        assertEquals(step9.getString(R.string.wizard_dialog_loginusername_length), dialogMessage());
    }

    @Test
    public void wifiStepRefusesEmptySsidAndBadKey() {
        WifiSettings.ssid = "";
        // 64 characters ending in 'g', so not all hex digits.
        WifiSettings.password = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdeg";
        Activity step10 = open(Activity_Walkthrough_step_10_wifiinfo.class, null);
        // The empty SSID is refused first; only once a name is typed does the key's refusal show,
        // so the SSID is checked before the key.
        assertNull(next(step10));
        assertEquals(step10.getString(R.string.wizard_dialog_ssid_invalid), dialogMessage());
        type(step10, R.id.editText_Name, "HomeMesh");
        assertNull(next(step10));
        assertEquals(step10.getString(R.string.wizard_dialog_password_invalid), dialogMessage());
    }

    @Test
    public void wifiStepReadsSsidAndPasswordFromMeshNode() {
        String address = "02:11:22:33:44:55";
        // commit() writes synchronously, so step 10 finds BLE mode and the node address when it is
        // created.
        AppConfig.prefs().edit().putBoolean("ble_mode", true).putString("ble_address", address).commit();
        MeshNodeStandIn node = MeshNodeStandIn.start(RuntimeEnvironment.getApplication(), address,
                "Upstairs-Mesh-Network-5G", "correct-horse-battery-staple-42");
        // The second command's write fails and the link drops at the fifth: each lost answer is
        // asked for again.
        node.failWrite = 2;
        node.dropLinkAtWrite = 5;
        Activity step10 = open(Activity_Walkthrough_step_10_wifiinfo.class, null);
        // Robolectric records the service start without running it, so the test builds
        // GattConnectService from that Intent and calls only create().
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<GattConnectService> service = Robolectric.buildService(GattConnectService.class, started).create();
        // Running the main looper's queue delivers the node's posted connection and the replies
        // that follow, so the read has finished before the assertions.
        shadowOf(step10.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, step10.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Upstairs-Mesh-Network-5G", text(step10, R.id.editText_Name));
        assertEquals("correct-horse-battery-staple-42", text(step10, R.id.editText_Password));
        assertEquals(Activity_Walkthrough_step_10_schedule_reboot.class.getName(),
                next(step10).getComponent().getClassName());
        // Destroying the service keeps it from outliving the test.
        service.destroy();
    }

    /**
     * Native graphics and a 360dp-wide screen make text measurement real, so the line count below
     * shows whether a day label wraps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void scheduleDayLabelsFitAndOneDayStaysAndDisabledPasses() {
        Activity_Walkthrough_step_10_schedule_reboot schedule =
                open(Activity_Walkthrough_step_10_schedule_reboot.class, null);
        int[] days = {R.id.rb_sun, R.id.rb_mon, R.id.rb_tue, R.id.rb_wed, R.id.rb_thu, R.id.rb_fri, R.id.rb_sat};
        for (int id : days) {
            assertEquals(1, ((CheckBox) schedule.findViewById(id)).getLineCount());
            ((CheckBox) schedule.findViewById(id)).setChecked(false);
        }
        // After all seven are unchecked Saturday stays checked: the last remaining day is expected
        // to refuse unchecking.
        assertTrue(((CheckBox) schedule.findViewById(R.id.rb_sat)).isChecked());
        ((CompoundButton) schedule.findViewById(R.id.sw_schedule)).setChecked(false);
        Intent intent = next(schedule);
        // With the schedule switched off the step still passes its weekday and time, here "6" and
        // "00:00", only with enable 0.
        assertEquals(0, intent.getIntExtra("PARAMS_KEY_SCHEDULE_ENABLE_INT", -1));
        assertEquals("6", intent.getStringExtra("PARAMS_KEY_SCHEDULE_WEEKDAY_STRING"));
        assertEquals("00:00", intent.getStringExtra("PARAMS_KEY_SCHEDULE_TIME_STRING"));
    }
}
