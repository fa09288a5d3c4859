/*
 * Edits one parental-control firewall rule: its name, an enable switch, a from/until time window,
 * seven weekday boxes, and a web filter with four keyword categories (social media, search engine,
 * video media, custom URL). Requests go out through MeshHttpConnector with the fragment's handler
 * and one of three message ids. handleUpdate routes each reply to onRuleLoaded, onKeywordsLoaded
 * or onRuleSaved. The field firewallRule is shared state: once a rule reply sets it,
 * default-category replies no longer touch the keyword lists, and a save carries over its
 * userDevices. A successful save pops the back stack and then resumes the fragment left in the
 * content frame.
 */
package com.MelbeRel.EnMesh;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.MelbeRel.EnMesh.adapter.KeywordAdapter;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Calendar;

public class RuleInfoFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {
    private static final String TAG = "Parental_Control_Fragment_Rule_info_Settings";
    private static final String ARG_RULE_INDEX = "ARG_RULE_INDEX";

    // handler message ids
    private static final int RETRIEVE_RULE_INFO = 100;
    /**
     * Each id also fixes the payload type handleUpdate expects: a FirewallRule for
     * RETRIEVE_RULE_INFO, KeywordLists for RETRIEVE_KEYWORD and a Boolean for SAVE_RULE_INFO.
     */
    private static final int RETRIEVE_KEYWORD = 101;
    private static final int SAVE_RULE_INFO = 102;

    /**
     * Set to the newest instance in onCreate; onDestroy clears it only when it still points at the
     * instance being destroyed.
     */
    private static RuleInfoFragment instance;

    private EditText ruleName;
    private EditText socialInput, searchInput, videoInput, customInput;

    private SwitchCompat rulesSwitch;
    private SwitchCompat webFilterSwitch;
    private AppCompatCheckBox socialCheck, searchCheck, videoCheck, customCheck;
    private ImageButton socialArrow, searchArrow, videoArrow, customArrow;
    private Button socialAddButton, searchAddButton, videoAddButton, customAddButton;
    private RecyclerView socialList, searchList, videoList, customList;
    private KeywordAdapter socialAdapter, searchAdapter, videoAdapter, customAdapter;
    private LinearLayout socialArea, searchArea, videoArea, customArea;
    /**
     * Each flag gives the state the next arrow click applies. True means the click shows the area
     * with the up-arrow icon, and the click then flips the flag. setWebFilterEnabled relies on
     * this by setting the flag and then clicking the arrow.
     */
    private boolean socialExpanded, searchExpanded, videoExpanded, customExpanded;
    private LinearLayout statusLayout;
    private LinearLayout filterLayout;

    RelativeLayout timeLayout;
    TextView fromText, untilText;
    LinearLayout weekGroup;

    private int ruleIndex;
    /**
     * Null until a valid rule reply arrives. While it is null, default-category replies may fill
     * the keyword lists and a save sends an empty device list.
     */
    private MeshHttpConnector.FirewallRule firewallRule;

    private HomeActivity activity;
    private boolean loaded = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For each connector reply, what is one of the message ids and obj is the payload. A
            // payload that is missing or of the wrong type reaches the callbacks as null.
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };
    TimePickerDialog timePicker;
    /**
     * Written by showTimePicker before the dialog is shown, and read in the dialog callback to
     * choose which label to validate and fill.
     */
    boolean untilFlag = false;

    RelativeLayout fromLayout, untilLayout;
    ImageView fromArrow, untilArrow;

    /**
     * A ruleIndex of 0 is treated by onViewCreated as a new rule, so no rule is loaded for it.
     */
    public static RuleInfoFragment newInstance(int ruleIndex) {
        RuleInfoFragment fragment = new RuleInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RULE_INDEX, ruleIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onDestroy so that replies already queued are not handled afterwards.
     * handleUpdate and its callbacks would otherwise touch the activity and views of a destroyed
     * fragment.
     */
    private void cancelRequests() {
        handler.removeMessages(RETRIEVE_RULE_INFO);
        handler.removeMessages(RETRIEVE_KEYWORD);
        handler.removeMessages(SAVE_RULE_INFO);
        MeshHttpConnector.stopRequests(handler);
    }

    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs once: the listener removes itself, so none is left behind per save.
                activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                // This fragment has just been popped, so its manager may already be gone; in that
                // case no fragment is resumed.
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    // The fragment now shown in flContent after the pop gets onResume called
                    // directly, so it can refresh after the save.
                    Fragment fragment = manager.findFragmentById(R.id.flContent);
                    fragment.onResume();
                }
            }
        };
    }


    /**
     * Turns every failed or malformed reply into a null argument, so each callback needs only one
     * failure check.
     */
    private void handleUpdate(int what, Object obj) {
        switch (what) {
            case RETRIEVE_RULE_INFO:
                if (obj == null || !(obj instanceof MeshHttpConnector.FirewallRule))
                    onRuleLoaded(null);
                else
                    onRuleLoaded((MeshHttpConnector.FirewallRule) obj);
                break;

            case RETRIEVE_KEYWORD:
                if (obj == null || !(obj instanceof MeshHttpConnector.KeywordLists))
                    onKeywordsLoaded(null);
                else
                    onKeywordsLoaded((MeshHttpConnector.KeywordLists) obj);
                break;
            case SAVE_RULE_INFO:
                if (obj == null || !(obj instanceof Boolean))
                    onRuleSaved(null);
                else
                    onRuleSaved((Boolean) obj);
                break;

            default:
                // Ids from other senders are only logged.
                Logger.d(TAG, "unknown update message: " + what + "!");
                break;

        }

    }

    /**
     * Progress is hidden for success and failure alike. On failure the form keeps whatever it
     * showed, and firewallRule stays null.
     */
    private void onRuleLoaded(MeshHttpConnector.FirewallRule rule) {
        activity.showProgress(false);
        if (rule == null)
            return;
        // Stored before filling, so any default-category reply that arrives later is ignored by
        // onKeywordsLoaded instead of replacing the rule's keywords.
        firewallRule = rule;
        fillRule(firewallRule);
    }

    /**
     * On a failed or malformed reply, or once a loaded rule has filled them, the keyword lists are
     * left as they are.
     */
    private void onKeywordsLoaded(MeshHttpConnector.KeywordLists lists) {
        if (lists == null || firewallRule != null)
            return;
        setKeywords(lists.socialMediaKeywords, lists.searchEngineKeywords, lists.videoMediaKeywords, lists.customUrlKeywords);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes. The activity reference is taken
        // again in onAttach each time the fragment joins a new activity.
        setRetainInstance(true);
        // onAttach runs before onCreate and has already set this. Both casts throw
        // ClassCastException if the host is not a HomeActivity.
        activity = (HomeActivity) getActivity();
        activity.setToolbarTitle(R.string.people_rule_title);
        // Exposes this instance through the static field until onDestroy clears it.
        instance = this;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (HomeActivity) context;
    }

    @Override
    public void onDestroy() {
        // Only the instance currently held in the static field clears it. Each instance cancels
        // its own requests.
        if (instance == this) {
            instance = null;
        }
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The save menu is requested here as well as in onCreateView, so it is requested again on
        // every resume.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_parentalcontrol_rule_info, container, false);
        rulesSwitch = (SwitchCompat) root.findViewById(R.id.switch_rules);
        // Both switches share onCheckedChanged, which tells them apart by view id.
        rulesSwitch.setOnCheckedChangeListener(this);
        webFilterSwitch = (SwitchCompat) root.findViewById(R.id.switch_webfilter);
        webFilterSwitch.setOnCheckedChangeListener(this);
        fromText = (TextView) root.findViewById(R.id.hint_from);
        untilText = (TextView) root.findViewById(R.id.hint_until);
        timeLayout = (RelativeLayout) root.findViewById(R.id.rl_time);
        weekGroup = (LinearLayout) root.findViewById(R.id.checkBox_week_group);
        fromLayout = (RelativeLayout) root.findViewById(R.id.fl_from);
        untilLayout = (RelativeLayout) root.findViewById(R.id.fl_until);
        fromArrow = (ImageView) root.findViewById(R.id.arrow_from);
        untilArrow = (ImageView) root.findViewById(R.id.arrow_until);
        // Taps on either time row go to onClick, which opens the picker only while the rules
        // switch is on.
        fromLayout.setOnClickListener(this);
        untilLayout.setOnClickListener(this);
        //Switch of Block website
        socialCheck = (AppCompatCheckBox) root.findViewById(R.id.switch_socialmedia);
        searchCheck = (AppCompatCheckBox) root.findViewById(R.id.switch_searchengine);
        videoCheck = (AppCompatCheckBox) root.findViewById(R.id.switch_videomedia);
        customCheck = (AppCompatCheckBox) root.findViewById(R.id.switch_customurl);
        //Expand arrows of Block website
        socialArrow = (ImageButton) root.findViewById(R.id.arrow_socialmedia);
        socialArrow.setOnClickListener(this);
        searchArrow = (ImageButton) root.findViewById(R.id.arrow_searchengine);
        searchArrow.setOnClickListener(this);
        videoArrow = (ImageButton) root.findViewById(R.id.arrow_videomedia);
        videoArrow.setOnClickListener(this);
        customArrow = (ImageButton) root.findViewById(R.id.arrow_customurl);
        customArrow.setOnClickListener(this);
        //TextView of  Rule name
        ruleName = (EditText) root.findViewById(R.id.EditText_rulename);
        //TextView of Block website
        socialArea = (LinearLayout) root.findViewById(R.id.area_socialmedia);
        socialInput = (EditText) root.findViewById(R.id.EditText_socialmedia);
        // The keyboard's Done action presses the add button, so it adds the keyword just as a tap
        // would. Returning false leaves the default Done handling to run as well.
        socialInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    socialAddButton.performClick();
                }
                return false;
            }
        });
        socialAddButton = (Button) root.findViewById(R.id.btn_add_keyword_socialmedia);
        socialAddButton.setOnClickListener(this);
        socialList = (RecyclerView) root.findViewById(R.id.recycleview_socialmedia);
        // Starts with no list; setKeywords fills it once a default-category or rule reply arrives.
        socialAdapter = new KeywordAdapter(getActivity(), null);
        socialAdapter.setOnKeywordRemoveListener(new KeywordAdapter.OnKeywordRemoveListener() {
            @Override
            public void onKeywordRemove(int index) {
                // A remove request is honoured only while the web filter switch is on. Otherwise
                // the list stays unchanged.
                if (webFilterSwitch.isChecked())
                    socialAdapter.removeKeyword(index);
            }
        });
        socialList.setAdapter(socialAdapter);
        // addKeyword uses this layout manager to scroll to the last item after adding.
        socialList.setLayoutManager(new LinearLayoutManager(getActivity()));

        searchArea = (LinearLayout) root.findViewById(R.id.area_searchengine);
        searchInput = (EditText) root.findViewById(R.id.EditText_searchengine);
        // The search-engine, video-media and custom-URL groups below are wired exactly like the
        // social-media group above.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchAddButton.performClick();
                }
                return false;
            }
        });
        searchAddButton = (Button) root.findViewById(R.id.btn_add_keyword_searchengine);
        searchAddButton.setOnClickListener(this);
        searchList = (RecyclerView) root.findViewById(R.id.recycleview_searchengine);
        searchAdapter = new KeywordAdapter(getActivity(), null);
        searchAdapter.setOnKeywordRemoveListener(new KeywordAdapter.OnKeywordRemoveListener() {
            @Override
            public void onKeywordRemove(int index) {
                if (webFilterSwitch.isChecked())
                    searchAdapter.removeKeyword(index);
            }
        });
        searchList.setAdapter(searchAdapter);
        searchList.setLayoutManager(new LinearLayoutManager(getActivity()));

        videoArea = (LinearLayout) root.findViewById(R.id.area_videomedia);
        videoInput = (EditText) root.findViewById(R.id.EditText_videomedia);
        videoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    videoAddButton.performClick();
                }
                return false;
            }
        });
        videoAddButton = (Button) root.findViewById(R.id.btn_add_keyword_videomedia);
        videoAddButton.setOnClickListener(this);
        videoList = (RecyclerView) root.findViewById(R.id.recycleview_videomedia);
        videoAdapter = new KeywordAdapter(getActivity(), null);
        videoAdapter.setOnKeywordRemoveListener(new KeywordAdapter.OnKeywordRemoveListener() {
            @Override
            public void onKeywordRemove(int index) {
                if (webFilterSwitch.isChecked())
                    videoAdapter.removeKeyword(index);
            }
        });
        videoList.setAdapter(videoAdapter);
        videoList.setLayoutManager(new LinearLayoutManager(getActivity()));

        customArea = (LinearLayout) root.findViewById(R.id.area_customurl);
        customInput = (EditText) root.findViewById(R.id.EditText_customurl);
        customInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    customAddButton.performClick();
                }
                return false;
            }
        });
        customAddButton = (Button) root.findViewById(R.id.btn_add_keyword_customurl);
        customAddButton.setOnClickListener(this);
        customList = (RecyclerView) root.findViewById(R.id.recycleview_customurl);
        customAdapter = new KeywordAdapter(getActivity(), null);
        customAdapter.setOnKeywordRemoveListener(new KeywordAdapter.OnKeywordRemoveListener() {
            @Override
            public void onKeywordRemove(int index) {
                if (webFilterSwitch.isChecked())
                    customAdapter.removeKeyword(index);
            }
        });
        customList.setAdapter(customAdapter);
        customList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // All four start true, so the first arrow click, or setWebFilterEnabled(true), shows the
        // area.
        socialExpanded = searchExpanded = videoExpanded = customExpanded = true;
        statusLayout = (LinearLayout) root.findViewById(R.id.status_layout);
        filterLayout = (LinearLayout) root.findViewById(R.id.filter_layout);
        // Default categories are requested on every view creation. For an existing rule they fill
        // the keyword lists only until the rule reply has filled them.
        requestDefaultCategory();
        return root;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Logs only the name of the editor action; no field or view is changed.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                Log.e("BALLACK", "IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_GO:
                Log.e("BALLACK", "IME_ACTION_GO");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                Log.e("BALLACK", "IME_ACTION_NEXT");
                break;
            case EditorInfo.IME_ACTION_NONE:
                Log.e("BALLACK", "IME_ACTION_NONE");
                break;
            case EditorInfo.IME_ACTION_PREVIOUS:
                Log.e("BALLACK", "IME_ACTION_PREVIOUS");
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                Log.e("BALLACK", "IME_ACTION_SEARCH");
                break;
            case EditorInfo.IME_ACTION_SEND:
                Log.e("BALLACK", "IME_ACTION_SEND");
                break;
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                Log.e("BALLACK", "IME_ACTION_UNSPECIFIED");
                break;
        }

        Log.e("BALLACK", "event: " + event);
        Log.e("BALLACK", "v.getImeActionId(): " + v.getImeActionId());
        Log.e("BALLACK", "v.getImeOptions(): " + v.getImeOptions());

        Log.e("BALLACK", "----------------------------------------------");
        // Returning true reports the action as handled, so the editor's default handling is
        // skipped.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the activity or by other fragments, so only the save menu shows
        // while this fragment is active.
        menu.clear();
        inflater.inflate(R.menu.menu_save_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            Log.d("save", "save");

            // Only the trimmed name is checked for emptiness. saveRule sends the text as typed,
            // including any surrounding spaces.
            if (ruleName.getText().toString().trim().isEmpty()) {
                showError(getResources().getString(R.string.error_alert_title),
                        getResources().getString(R.string.parental_control_rule_name_invalid));
                return true;
            }

            // The keyboard is closed from whichever view holds focus. getCurrentFocus is null when
            // nothing is focused, and then this step is skipped.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // The boolean result is ignored here because saveRule already hides the progress
            // indicator when the request cannot be started.
            saveRule();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showError(String title, String message) {
        // A one-button dialog; the empty OK listener leaves the button's default dismissal as its
        // only effect.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also called when fillRule sets a switch to a different value. fillRule then applies the
        // state again itself, because setChecked with an unchanged value does not call this
        // listener.
        switch (buttonView.getId()) {
            case R.id.switch_rules:
                setRulesEnabled(isChecked);
                break;
            case R.id.switch_webfilter:
                setWebFilterEnabled(isChecked);
                break;

        }

    }


    private void setRulesEnabled(boolean en) {
        // Only the label colours are greyed. The time rows stay clickable, and onClick checks
        // rulesSwitch itself.
        untilText.setTextColor(ContextCompat.getColor(activity, en ? R.color.basic_blue : R.color.cool_grey_50));
        fromText.setTextColor(ContextCompat.getColor(activity, en ? R.color.basic_blue : R.color.cool_grey_50));
        // Assumes the first seven children of weekGroup are the weekday boxes, in the same order
        // as rule.weekdays and MeshHttpConnector.WEEKDAYS.
        for (int i = 0; i < 7; i++) {
            weekGroup.getChildAt(i).setEnabled(en);
        }
        // Half alpha marks the status controls as disabled, while the loop below actually disables
        // each direct child.
        statusLayout.setAlpha(en ? 1f : 0.5f);
        for (int i = 0; i < statusLayout.getChildCount(); i++) {
            statusLayout.getChildAt(i).setEnabled(en);
        }
    }

    private void setWebFilterEnabled(boolean en) {
        // Each category is handled the same way: the check box and arrow are enabled or disabled,
        // the area is opened or collapsed, and the add button, list and input follow.
        filterLayout.setAlpha(en ? 1f : 0.5f);
        socialCheck.setEnabled(en);
        socialArrow.setEnabled(en);
        socialExpanded = en;
        // The flag was just set to en, so onClick shows the area when en is true and collapses it
        // when false. The arrow was disabled one step earlier, but performClick still runs its
        // listener.
        socialArrow.performClick();
        socialAddButton.setEnabled(en);
        socialList.setEnabled(en);
        socialInput.setEnabled(en);
        searchCheck.setEnabled(en);
        searchArrow.setEnabled(en);
        searchExpanded = en;
        searchArrow.performClick();
        searchAddButton.setEnabled(en);
        searchList.setEnabled(en);
        searchInput.setEnabled(en);
        videoCheck.setEnabled(en);
        videoArrow.setEnabled(en);
        videoExpanded = en;
        videoArrow.performClick();
        videoAddButton.setEnabled(en);
        videoList.setEnabled(en);
        videoInput.setEnabled(en);
        customCheck.setEnabled(en);
        customArrow.setEnabled(en);
        customExpanded = en;
        customArrow.performClick();
        customAddButton.setEnabled(en);
        customList.setEnabled(en);
        customInput.setEnabled(en);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The index comes from the arguments set in newInstance. A value of 0 means a new rule,
        // which only needs the default keyword categories.
        ruleIndex = getArguments().getInt(ARG_RULE_INDEX);
        if (ruleIndex == 0)
            requestDefaultCategory();
        else
            loadRule(ruleIndex);
    }

    private void requestDefaultCategory() {
        // The reply arrives as RETRIEVE_KEYWORD. A false return means the request was not started,
        // which is only logged, and the lists stay empty.
        if (!MeshHttpConnector.GetMeshFirewallDefaultURLCategory(core.AppSettings.getInstance().host,
                core.AppConfig.port, core.AppSettings.getInstance().account, core.AppSettings.getInstance().password,
                handler, RETRIEVE_KEYWORD)) {
            Logger.d(TAG, "retrieve client profile fail!");
            return;
        }
    }

    private void loadRule(int ruleIndex) {
        // Hidden again by onRuleLoaded. Unlike the other two requests, this call passes no host or
        // port, and any return value is ignored.
        activity.showProgress(true);
        MeshHttpConnector.GetMeshFirewallRule(core.AppSettings.getInstance().account, core.AppSettings.getInstance().password,
                ruleIndex, handler, RETRIEVE_RULE_INFO);
    }


    private void fillRule(MeshHttpConnector.FirewallRule rule) {

        String name = rule.name;
        // A missing or empty name is shown as the localized no-name string, which a later save
        // then sends as the name.
        if (name == null || name.isEmpty()) {
            name = activity.getString(R.string.people_no_name);
        }
        ruleName.setText(name);

        int endMin = 0, endHour = 0,
                startMin = 0, startHour = 0;
        boolean noTime = false;

        try {
            endMin = rule.endMinute;
            endHour = rule.endHour;
            // An end time of 0:00 counts as no time set. Both labels are then cleared, even if the
            // rule has a start time.
            noTime = endMin == 0 && endHour == 0;
            if (!noTime) {
                // Hours are not padded but minutes are: endHour 7 and endMinute 5 give "7:05", and
                // 18 with 30 gives "18:30". showTimePicker and saveRule both split these labels on
                // ':'.
                String endTime = endHour + ":" + (endMin < 10 ? ("0" + endMin) : endMin);
                untilText.setText(endTime);
            }
        } catch (Exception e) {

            noTime = true;
        }

        if (!noTime)//if time not set, then from time should always be not set
            try {
                startMin = rule.startMinute;
                startHour = rule.startHour;
                String startTime = startHour + ":" + (startMin < 10 ? ("0" + startMin) : startMin);

                fromText.setText(startTime);
            } catch (Exception e) {

                noTime = true;
            }
        if (noTime) {
            untilText.setText("");
            fromText.setText("");
        }

        // Needs at least seven entries in rule.weekdays. Entry i sets the i-th box in weekGroup.
        for (int i = 0; i < 7; i++) {
            boolean checked = rule.weekdays[i];
            ((AppCompatCheckBox) weekGroup.getChildAt(i)).setChecked(checked);
        }

        rulesSwitch.setChecked(rule.enabled);
        // Applied explicitly because setChecked calls onCheckedChanged only when the value
        // actually changes.
        setRulesEnabled(rule.enabled);
        webFilterSwitch.setChecked(rule.webFilterEnabled);
        // This also opens or collapses all four keyword areas through the arrow clicks in
        // setWebFilterEnabled.
        setWebFilterEnabled(rule.webFilterEnabled);

        socialCheck.setChecked(rule.socialMediaBlocked);
        searchCheck.setChecked(rule.searchEngineBlocked);
        videoCheck.setChecked(rule.videoMediaBlocked);
        customCheck.setChecked(rule.customUrlBlocked);

        // Replaces whatever the lists showed, including default keywords from an earlier
        // default-category reply.
        setKeywords(rule.socialMediaKeywords, rule.searchEngineKeywords, rule.videoMediaKeywords, rule.customUrlKeywords);
    }

    private void onRuleSaved(Boolean saved) {
        activity.showProgress(false);

        // On failure the fragment stays open with the user's edits; no error dialog is shown.
        if (saved == null || !saved)
            return;
        FragmentManager manager = getFragmentManager();
        // The listener is added before the pop so it sees that pop, and it then resumes the
        // fragment underneath.
        manager.addOnBackStackChangedListener(createBackStackListener());
        manager.popBackStack();
    }


    /**
     * until selects the label to fill: true for "until", false for "from". The dialog opens at
     * the current local time in 24-hour mode. untilFlag is read in the callback, so it must be set
     * before the dialog is shown.
     */
    private void showTimePicker(boolean until) {
        untilFlag = until;
        Calendar c = Calendar.getInstance();

        // The dialog opens at the current local time, not at the time shown in the label.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        timePicker = new TimePickerDialog(activity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {

                        timePicker.dismiss();
                        // Labels hold "H:MM" or are empty. An empty label splits to a single empty
                        // part, and the isEmpty checks below keep that part from being parsed.
                        String fromTime = fromText.getText().toString();
                        String untilTime = untilText.getText().toString();
                        String[] fromParts = fromTime.split(":");
                        String[] untilParts = untilTime.split(":");
                        // An until time earlier than the from time is rejected; equal times are
                        // accepted. With from "9:30", picking 9:15 fails on the minute check (30 >
                        // 15), while picking 9:30 sets until to "9:30".
                        if (untilFlag) { // Until
                            //  "from" can't bigger than "until"

                            if (!fromTime.isEmpty() && Integer.valueOf(fromParts[0]) > hourOfDay) {
                                //error
                                showError(getResources().getString(R.string.error_alert_title),
                                        getResources().getString(R.string.massage_notime));
                            } else if (!fromTime.isEmpty() && Integer.valueOf(fromParts[0]) == hourOfDay && Integer.valueOf(fromParts[1]) > minute) {
                                showError(getResources().getString(R.string.error_alert_title),
                                        getResources().getString(R.string.massage_notime));

                            } else {

                                // Same format as fillRule: 7:05 becomes "7:05", with minutes
                                // padded to two digits.
                                untilText.setText(hourOfDay + ":" + (minute < 10 ? ("0" + minute) : minute));
                            }

                        } else { // From
                            // "until" can't small than "from"
                            if (!untilTime.isEmpty() && Integer.valueOf(untilParts[0]) < hourOfDay) {
                                showError(getResources().getString(R.string.error_alert_title),
                                        getResources().getString(R.string.massage_notime));
                            } else if (!untilTime.isEmpty() && Integer.valueOf(untilParts[0]) == hourOfDay && Integer.valueOf(untilParts[1]) < minute) {
                                showError(getResources().getString(R.string.error_alert_title),
                                        getResources().getString(R.string.massage_notime));
                            } else
                                fromText.setText(hourOfDay + ":" + (minute < 10 ? ("0" + minute) : minute));
                        }
                    }
                }, hour, min, true);//true表示使用24小时制
        // A fixed English title that is not taken from string resources.
        timePicker.setTitle("Select Time");
        timePicker.show();
    }


    private boolean saveRule() {
        // Hidden by onRuleSaved when the reply arrives, or below if the request cannot be started.
        activity.showProgress(true);
        String name = ruleName.getText().toString();
        boolean enabled = rulesSwitch.isChecked();
        boolean webFilter = webFilterSwitch.isChecked();
        // Always sent as an empty list; nothing in this fragment adds to it.
        final ArrayList<String> destinations = new ArrayList<>();

        final boolean social = socialCheck.isChecked();
        final boolean search = searchCheck.isChecked();
        final boolean video = videoCheck.isChecked();
        final boolean custom = customCheck.isChecked();


        int startMin = 0, startHour = 0,
                endMin = 0, endHour = 0;
        String fromTime = fromText.getText().toString();
        String untilTime = untilText.getText().toString();
        String[] fromParts = fromTime.split(":");
        String[] untilParts = untilTime.split(":");
        int[] from_time = new int[2];
        int[] until_time = new int[2];
        // The four ints are assigned only after all four parts parse. If either label is empty,
        // the parse throws and every value stays 0, so the rule goes out as 0:00 to 0:00, which
        // fillRule later reads back as no time set.
        try {


            from_time[0] = Integer.parseInt(fromParts[0]);
            from_time[1] = Integer.parseInt(fromParts[1]);
            until_time[0] = Integer.parseInt(untilParts[0]);
            until_time[1] = Integer.parseInt(untilParts[1]);

            startHour = from_time[0];
            startMin = from_time[1];
            endHour = until_time[0];
            endMin = until_time[1];
        } catch (NumberFormatException e) {
            e.printStackTrace();

        }

        // Joins the names of the checked weekdays with commas. For example, if boxes 0 and 2 are
        // checked, the result is WEEKDAYS[0] + "," + WEEKDAYS[2]. With no box checked it stays
        // empty.
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (((AppCompatCheckBox) weekGroup.getChildAt(i)).isChecked()) {
                days.append(days.length() == 0 ? MeshHttpConnector.WEEKDAYS[i] : "," + MeshHttpConnector.WEEKDAYS[i]);
            }
        }
        String date = days.toString();
        boolean[] daysFlags = {};

        String groupId = "";

        ArrayList<String> userDevices = new ArrayList<>();
        // Keeps the devices of a loaded rule, so that saving the rule here does not clear them. A
        // new rule sends an empty list.
        if (firewallRule != null) {
            userDevices = firewallRule.userDevices;
        }

        // Keyword lists are taken from the adapters as they stand, including any defaults that
        // were never edited.
        final MeshHttpConnector.FirewallRule rule = new MeshHttpConnector.FirewallRule(ruleIndex, name, false,
                destinations, webFilter,
                social, search, video, custom,
                socialAdapter.getKeywords(), searchAdapter.getKeywords(), videoAdapter.getKeywords(), customAdapter.getKeywords(),
                enabled, false,
                startHour, startMin, endHour, endMin, date, daysFlags, groupId, userDevices);

        // The reply arrives as SAVE_RULE_INFO. A false return means the request was not started,
        // so progress is hidden here because no reply will hide it.
        if (!MeshHttpConnector.SetMeshFirewallRule(
                core.AppSettings.getInstance().host, core.AppConfig.port,
                core.AppSettings.getInstance().account, core.AppSettings.getInstance().password, rule,
                handler, SAVE_RULE_INFO)) {
            Logger.d(TAG, "retrieve client profile fail!");
            activity.showProgress(false);
            return false;
        }

        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_from:
                // Time rows do nothing while the rules switch is off. This guard is the only thing
                // that blocks them, since setRulesEnabled leaves them enabled.
                if (!rulesSwitch.isChecked()) return;
                showTimePicker(false);
                break;

            case R.id.fl_until:
                if (!rulesSwitch.isChecked()) return;
                showTimePicker(true);
                break;

            case R.id.arrow_socialmedia:
                // Uses the flag before flipping it. If socialExpanded is true, the area becomes
                // visible with the up arrow and the flag turns false, so the next click hides it
                // again. The other three categories work the same way.
                socialArea.setVisibility(socialExpanded ? View.VISIBLE : View.GONE);
                socialArrow.setImageResource(socialExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                socialExpanded = !socialExpanded;
                break;
            case R.id.arrow_searchengine:
                searchArea.setVisibility(searchExpanded ? View.VISIBLE : View.GONE);
                searchArrow.setImageResource(searchExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                searchExpanded = !searchExpanded;
                break;
            case R.id.arrow_videomedia:
                videoArea.setVisibility(videoExpanded ? View.VISIBLE : View.GONE);
                videoArrow.setImageResource(videoExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                videoExpanded = !videoExpanded;
                break;
            case R.id.arrow_customurl:
                customArea.setVisibility(customExpanded ? View.VISIBLE : View.GONE);
                customArrow.setImageResource(customExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                customExpanded = !customExpanded;
                break;
            // Each add button passes its own list, input and adapter to the shared addKeyword.
            case R.id.btn_add_keyword_socialmedia:
                addKeyword(socialList, socialInput, socialAdapter);
                break;
            case R.id.btn_add_keyword_searchengine:
                addKeyword(searchList, searchInput, searchAdapter);
                break;
            case R.id.btn_add_keyword_videomedia:
                addKeyword(videoList, videoInput, videoAdapter);
                break;
            case R.id.btn_add_keyword_customurl:
                addKeyword(customList, customInput, customAdapter);
                break;
        }
    }

    private void addKeyword(RecyclerView list, EditText input, KeywordAdapter adapter) {
        //hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, whether or not the keyword turns out to be valid.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(input.getWindowToken(),
                    0);
        }
        //Do Add action
        if (!input.getText().toString().isEmpty() && common.WanUtils.isValidKeyword(input.getText().toString())) {
            adapter.addKeyword(input.getText().toString());
            // Scrolls to the last row, index getItemCount() - 1, after adding. The input is
            // cleared only after a successful add.
            list.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
            input.getText().clear();
        } else {
            showError(getResources().getString(R.string.error_alert_title),
                    getResources().getString(R.string.parental_control_rule_keyword_invalid));
            Logger.d(TAG, "empty");

        }
    }

    private void setKeywords(ArrayList<String> social, ArrayList<String> search, ArrayList<String> video, ArrayList<String> custom) {
        // All four adapters receive their lists as given. No adapter here checks for null, since
        // onKeywordsLoaded and fillRule pass the reply's fields through unchanged.
        socialAdapter.setKeywords(social);
        searchAdapter.setKeywords(search);
        videoAdapter.setKeywords(video);
        customAdapter.setKeywords(custom);
    }

}
