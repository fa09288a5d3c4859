/*
 * Tests the parental control rule list and its rule editor on the home screen of a session logged
 * in by LoggedInCase. Before each test, the navigation menu opens the rule list and the test waits
 * for its add button. The helpers open the editor fragment in flContent and drain the connector so
 * its requests are answered. They save through the action_save menu item and then wait until the
 * list fragment is back with the expected row count. Assertions read the list adapter's rows, the
 * editor's views and keyword adapters, the latest dialog, and the bodies the router received for
 * SetMeshFirewallRule and DeleteMeshFirewallRule.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.MelbeRel.EnMesh.adapter.KeywordAdapter;
import com.trendnet.meshapp.R;

import core.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest extends LoggedInCase {

    /**
     * Found once in setup and read by save and rowText to count and render rows.
     */
    private ListView list;

    @Before
    public void openRuleList() throws Exception {
        ((NavigationView) home.findViewById(R.id.vNavigation)).getMenu().performIdentifierAction(R.id.menu_user, 0);
        // Presence is checked before visibility, because findViewById returns null until the list
        // fragment's view is attached.
        TestSupport.waitFor(() -> home.findViewById(R.id.btn_addnewrule) != null
                && home.findViewById(R.id.btn_addnewrule).getVisibility() == View.VISIBLE);
        list = home.findViewById(R.id.list_rules);
    }

    @Test
    public void twoRulesSavedInEditorAreListedAndOneIsEdited() throws Exception {
        View editor = openEditor(R.id.btn_addnewrule);
        ((EditText) editor.findViewById(R.id.EditText_rulename)).setText("Homework");
        // Turns the time schedule on before the two times are picked.
        editor.findViewById(R.id.switch_rules).performClick();
        pickTime(editor, R.id.fl_from, 8, 0);
        pickTime(editor, R.id.fl_until, 17, 30);
        // Indexes 1 and 3 are the week-group children that the row later lists as Mon,Wed.
        day(editor, 1).performClick();
        day(editor, 3).performClick();
        editor.findViewById(R.id.switch_webfilter).performClick();
        ((EditText) editor.findViewById(R.id.EditText_customurl)).setText("games.com");
        // Typed text becomes a keyword only when the add button is clicked, which is why the
        // reopened editor lists [games.com].
        editor.findViewById(R.id.btn_add_keyword_customurl).performClick();
        // save waits until the list shows exactly 1 row before going on.
        save(1);
        addRule("Bedtime", 2);

        assertEquals("Homework", rowText(0, R.id.text_rule_name));
        // The row's time text carries both the until time and the chosen days.
        assertTrue(rowText(0, R.id.text_rule_time).contains("17:30"));
        assertTrue(rowText(0, R.id.text_rule_time).contains("Mon,Wed"));
        assertEquals("Bedtime", rowText(1, R.id.text_rule_name));

        // Tapping row 0 opens the editor itself, so openEditor is given 0 and makes no click of
        // its own.
        list.performItemClick(null, 0, 0);
        editor = openEditor(0);
        EditText name = editor.findViewById(R.id.EditText_rulename);
        assertEquals("Homework", name.getText().toString());
        // Hours are shown without a leading zero: 8:00, not 08:00.
        assertEquals("8:00", ((TextView) editor.findViewById(R.id.hint_from)).getText().toString());
        assertEquals("17:30", ((TextView) editor.findViewById(R.id.hint_until)).getText().toString());
        assertTrue(day(editor, 1).isChecked() && day(editor, 3).isChecked() && !day(editor, 0).isChecked());
        assertTrue(((CompoundButton) editor.findViewById(R.id.switch_webfilter)).isChecked());
        assertEquals("[games.com]", keywords(editor, R.id.recycleview_customurl).getKeywords().toString());

        name.setText("Homework after school");
        save(2);
        assertEquals("Homework after school", rowText(0, R.id.text_rule_name));
        // Editing list position 0 sends Index 1, so the router's rule indexes start at 1 while
        // list positions start at 0.
        assertEquals(1, router.lastBody("SetMeshFirewallRule").getInt("Index"));
    }

    @Test
    public void ruleEditorKeepsItsKeywordsAndShowsDialogsOnTheRotatedScreen() throws Exception {
        View editor = openEditor(R.id.btn_addnewrule);
        ((EditText) editor.findViewById(R.id.EditText_rulename)).setText("Homework");
        editor.findViewById(R.id.switch_webfilter).performClick();
        ((EditText) editor.findViewById(R.id.EditText_customurl)).setText("games.com");
        editor.findViewById(R.id.btn_add_keyword_customurl).performClick();
        save(1);
        list.performItemClick(null, 0, 0);
        openEditor(0);

        // recreate rebuilds HomeActivity, so home must be fetched again from the controller that
        // TestSupport kept.
        TestSupport.homeScreen.recreate();
        home = TestSupport.homeScreen.get();
        // After recreation the editor fragment is back in flContent; openEditor waits for its
        // requests without clicking anything.
        editor = openEditor(0);
        assertEquals("[games.com]", keywords(editor, R.id.recycleview_customurl).getKeywords().toString());
        ((EditText) editor.findViewById(R.id.EditText_rulename)).setText("");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_save));
        // An empty name makes save show a dialog; the loop unwraps the dialog's context to check
        // that it belongs to the recreated activity and not the one torn down.
        Context owner = ShadowDialog.getLatestDialog().getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertEquals(home, owner);
    }

    @Test
    public void emptyNameAndInvalidKeywordAreRefused() throws Exception {
        View editor = openEditor(R.id.btn_addnewrule);
        ((EditText) editor.findViewById(R.id.EditText_rulename)).setText("   ");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_save));
        assertEquals(home.getString(R.string.parental_control_rule_name_invalid), dialogMessage());
        // A refused save sends nothing to the router.
        assertNull(router.lastBody("SetMeshFirewallRule"));

        ((EditText) editor.findViewById(R.id.EditText_socialmedia)).setText("bad word!");
        editor.findViewById(R.id.btn_add_keyword_socialmedia).performClick();
        assertEquals(home.getString(R.string.parental_control_rule_keyword_invalid), dialogMessage());
        // A new rule's social media list already holds 2 keywords, and the refused keyword is not
        // added to them.
        assertEquals(2, keywords(editor, R.id.recycleview_socialmedia).getItemCount());
    }

    @Test
    public void untilBeforeFromIsRefused() throws Exception {
        View editor = openEditor(R.id.btn_addnewrule);
        editor.findViewById(R.id.switch_rules).performClick();
        pickTime(editor, R.id.fl_from, 9, 30);
        pickTime(editor, R.id.fl_until, 9, 15);
        // 9:15 is earlier than the 9:30 start, so the until time is refused and its field stays
        // empty; picking exactly 9:30 is then accepted, so equal times pass.
        assertEquals(home.getString(R.string.massage_notime), dialogMessage());
        TextView until = editor.findViewById(R.id.hint_until);
        assertEquals("", until.getText().toString());
        pickTime(editor, R.id.fl_until, 9, 30);
        assertEquals("9:30", until.getText().toString());
    }

    @Test
    public void confirmedDeleteRemovesRule() throws Exception {
        addRule("Games", 1);
        // A delete that can't be sent leaves no progress behind.
        AppSettings.loggedIn = false;
        // The long-click listener is called directly with a null view; position 0 is the only
        // rule.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.busy);
        // Restoring the flag lets the second long press actually send the delete.
        AppSettings.loggedIn = true;

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(dialogMessage().contains("Games"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success shows up as an empty list with the add button visible again.
        TestSupport.waitFor(() -> list.getCount() == 0
                && home.findViewById(R.id.btn_addnewrule).getVisibility() == View.VISIBLE);
        // Deleting list position 0 sends Index 1, the same one-based index seen when editing.
        assertEquals(1, router.lastBody("DeleteMeshFirewallRule").getInt("Index"));
    }

    @Test
    public void addButtonIsGoneAtSixteenRules() throws Exception {
        // Fifteen rules still leave the add button visible; the sixteenth hides it.
        for (int i = 1; i <= 15; i++) {
            addRule("Rule " + i, i);
        }
        View add = home.findViewById(R.id.btn_addnewrule);
        assertEquals(View.VISIBLE, add.getVisibility());
        addRule("Rule 16", 16);
        assertEquals(View.GONE, add.getVisibility());
    }

    private void addRule(String name, int listed) throws Exception {
        // Creates a rule with only a name and saves it, expecting listed rows afterwards.
        View editor = openEditor(R.id.btn_addnewrule);
        ((EditText) editor.findViewById(R.id.EditText_rulename)).setText(name);
        save(listed);
    }

    /** Clicks the view (0: a click already made), then waits until the editor's requests are answered. */
    private View openEditor(int clickId) throws Exception {
        if (clickId != 0) home.findViewById(clickId).performClick();
        // Idling runs the fragment transaction started by the click before flContent is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertTrue(editor instanceof RuleInfoFragment);
        // The editor's fields are filled from the router's replies before the test reads them or
        // types into them.
        TestSupport.drainConnector();
        return editor.getView();
    }

    private void save(int listed) throws Exception {
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_save));
        // When editing, the count is already right before saving, so the fragment check is what
        // makes this wait for the list to return.
        TestSupport.waitFor(() -> list.getCount() == listed
                && home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ParentalControlRuleListFragment);
    }

    private static void pickTime(View editor, int rowId, int hour, int minute) {
        editor.findViewById(rowId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button then hands the time to the editor's
        // listener.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton day(View editor, int index) {
        // Returns the index-th child of the week group, cast to a toggle.
        return (CompoundButton) ((android.view.ViewGroup) editor.findViewById(R.id.checkBox_week_group)).getChildAt(index);
    }

    private static KeywordAdapter keywords(View editor, int listId) {
        return (KeywordAdapter) ((RecyclerView) editor.findViewById(listId)).getAdapter();
    }

    private String rowText(int position, int textId) {
        // Builds a fresh row view from the adapter, so a row can be read even if it is not laid
        // out in the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed, so a dialog left from an earlier step
        // cannot satisfy the check.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
