/*
 * Loads the device's scheduled-reboot settings, shows them as an enable switch, seven day check
 * boxes and a half-hour time, and saves them back. onViewCreated sends GetScheduleReboot with code
 * 10001, and parseSchedule turns the reply into switch, box and time state. The checked days live
 * in selectedDays, which the box listeners keep in step. buildDays turns them into the comma list
 * that SetScheduleReboot sends with code 10002. After a successful save, a new SettingsFragment
 * replaces this one; a failed save shows an error dialog.
 */
package com.MelbeRel.EnMesh;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Configures the scheduled reboot: enable switch, weekdays and time.
 */
public class ScheduleRebootFragment extends Fragment implements SchedulePicker.OnTimeSelectedListener {

    private static final boolean debug = core.AppConfig.DEBUG;

    private SwitchCompat scheduleSwitch;
    private TextView weeklyTitle, timeTitle, timeText, saveText;
    private RelativeLayout timeLayout;
    /**
     * Boxes are kept in the order rb_sun to rb_sat. A box's list index is its day number, used
     * both as its tag and in the Day string.
     */
    private List<CheckBox> dayBoxes;

    private HomeActivity homeActivity;
    /**
     * Ascending day numbers of the checked boxes, created in initDays with all seven days.
     */
    private Set<Integer> selectedDays;

    private SchedulePicker timePicker;

    /**
     * hour must stay within 0 to 23 and minute within 0 to 1, or the array lookup in formatTime
     * fails.
     */
    private int hour, minute;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatchResult(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        homeActivity.setToolbarTitle(R.string.wizard_step11_schedule_reboot_title);
    }

    /**
     * A reply still due when the screen is gone is dropped, and its progress is hidden.
     */
    @Override
    public void onDestroy() {
        MeshHttpConnector.stopRequests(handler);
        handler.removeCallbacksAndMessages(null);
        homeActivity.showProgress(false);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_schedule, container, false);

        scheduleSwitch = (SwitchCompat) rootView.findViewById(R.id.sw_schedule);
        weeklyTitle = (TextView) rootView.findViewById(R.id.tv_weekly_schedule_title);
        timeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_time);
        timeTitle = (TextView) rootView.findViewById(R.id.tv_time_title);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        saveText = (TextView) rootView.findViewById(R.id.tv_save);
        dayBoxes = new ArrayList<>();
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_sun));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_mon));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_tue));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_wed));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_thu));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_fri));
        dayBoxes.add((CheckBox) rootView.findViewById(R.id.rb_sat));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The request is sent first, but its reply is handled as a later handler message. By then,
        // setListeners and initDays have run, so parseSchedule finds selectedDays created and the
        // box listeners in place.
        fetchSchedule();

        setListeners();
        initDays();
    }

    private void setListeners() {
        scheduleSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateEnabledState(buttonView, isChecked));
        timeLayout.setOnClickListener(view -> onTimeLayoutClick(view));
        timeText.setOnClickListener(view -> onTimeTextClick(view));
        saveText.setOnClickListener(view -> onSaveClick(view));
        for (CheckBox box : dayBoxes) {
            box.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onDayChecked(buttonView, isChecked));
        }
    }

    private void updateEnabledState(CompoundButton buttonView, boolean enabled) {
        // Disabled rows are dimmed to 0.75 and made untappable. The save button is left alone, so
        // a disabled schedule can still be saved.
        float alpha = enabled ? 1.0f : 0.75f;
        weeklyTitle.setAlpha(alpha);
        timeTitle.setAlpha(alpha);
        timeText.setAlpha(alpha);
        timeLayout.setEnabled(enabled);
        timeText.setEnabled(enabled);
        for (CheckBox checkBox : dayBoxes) {
            checkBox.setAlpha(alpha);
            checkBox.setEnabled(enabled);
        }
    }

    private void onTimeLayoutClick(View view) {
        // The picker opens on the current time, and the chosen time comes back through onTimeSet.
        timePicker.show(hour, minute);
    }

    private void onTimeTextClick(View view) {
        timePicker.show(hour, minute);
    }

    private void onSaveClick(View view) {
        saveSchedule();
    }

    // At least one day must stay selected
    private void onDayChecked(CompoundButton compoundButton, boolean toChecked) {
        // The tag set in initDays gives the day number. Unchecking the last day re-checks the box,
        // which fires this listener again with toChecked true. The re-add is a no-op on the set,
        // so a tap never empties it.
        int index = (Integer) compoundButton.getTag();

        if (toChecked) {
            selectedDays.add(index);
        } else {
            if (hasMultipleDays()) {
                selectedDays.remove(index);
            } else {
                compoundButton.setChecked(true);
            }
        }
    }

    private void initDays() {
        // Starts with all seven days, and parseSchedule then removes those missing from the
        // device's list.
        selectedDays = new TreeSet<Integer>() {{
            add(0);
            add(1);
            add(2);
            add(3);
            add(4);
            add(5);
            add(6);
        }};

        for (int i = 0; i < dayBoxes.size(); ++i) {
            dayBoxes.get(i).setTag(i);
        }

        timePicker = new SchedulePicker(getContext(), this);
    }

    private void fetchSchedule() {
        homeActivity.showProgress(true);
        // On success, the reply arrives with code 10001 and parseSchedule hides the progress. On
        // failure, the progress is hidden here.
        if (!MeshHttpConnector.GetScheduleReboot(handler, 10001)) {
            if (debug) Log.d("Result", "GetScheduleReboot fail");
            homeActivity.showProgress(false);
        }
    }

    private void parseSchedule(Object obj) {
        try {
            JSONObject schedule = (JSONObject) obj;
            // Any Enable value other than 1 turns the switch off.
            if (schedule.getInt("Enable") == 1) {
                scheduleSwitch.setChecked(true);
            } else {
                scheduleSwitch.setChecked(false);
            }

            // Day is a comma list of day numbers; for example, "1,3,5" checks the boxes at indexes
            // 1, 3 and 5. Each setChecked also fires onDayChecked, so the set is updated by the
            // listener as well as by the explicit add and remove.
            String[] days = schedule.getString("Day").split(",");
            List<String> dayList = new ArrayList<>(Arrays.asList(days));
            for (int i = 0; i < dayBoxes.size(); ++i) {
                CheckBox box = dayBoxes.get(i);
                if (dayList.contains(String.valueOf(i))) {
                    box.setChecked(true);
                    selectedDays.add(i);
                } else {
                    box.setChecked(false);
                    selectedDays.remove(i);
                }
            }

            // Time is hours and minutes split at the colon. Only a minute of exactly "00" maps to
            // index 0, and any other minute maps to 1. For example, "07:30" gives hour 7 and
            // minute 1.
            String[] time = schedule.getString("Time").split(":");
            hour = Integer.valueOf(time[0]);

            if (time[1].equals("00")) {
                minute = 0;
            } else {
                minute = 1;
            }

        } catch (Exception e) {

            for (CheckBox box : dayBoxes) {
                box.setChecked(true);
            }

            hour = 0;
            minute = 0;
        }

        // Runs after both success and fallback, so the progress started by fetchSchedule ends
        // here.
        updateTimeText();
        homeActivity.showProgress(false);
    }

    private void saveSchedule() {
        homeActivity.showProgress(true);

        int enable = scheduleSwitch.isChecked() ? 1 : 0;

        if (debug) {
            Log.w("ScheduleRebootFragment", buildDays());
            Log.w("ScheduleRebootFragment", formatTime());
        }

        // The days are sent in the same comma format that parseSchedule reads. On a failed send,
        // the error dialog appears and the progress is hidden here; otherwise, dispatchResult
        // hides it.
        if (!MeshHttpConnector.SetScheduleReboot(enable, buildDays(),
                formatTime(), handler,
                10002)) {
            if (debug) Log.d("Result", "SetScheduleReboot fail");
            common.WanUtils.showErrorDialog(homeActivity);
            homeActivity.showProgress(false);
        }
    }

    private boolean hasMultipleDays() {
        return selectedDays.size() > 1;
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;

        updateTimeText();
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        // For example, hour 7 and minute 1 are shown as "07 : 30".
        timeText.setText(formatTime().replace(":", " : "));
    }

    // minute is an index: 0 -> ":00", 1 -> ":30"
    private String formatTime() {
        String[] hours = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
                "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        String[] minutes = {"00", "30"};
        return hours[hour] + ":" + minutes[minute];
    }

    private String buildDays() {
        // TreeSet iteration is ascending, so days {5, 1, 3} give "1,3,5", and an empty set gives
        // an empty string.
        StringBuilder result = new StringBuilder();

        for (Integer day : selectedDays) {
            if (!result.toString().isEmpty()) {
                result.append(",");
            }
            result.append(day);
        }

        return result.toString();
    }

    private void dispatchResult(int what, Object obj) {
        switch (what) {
            case 10001:
                parseSchedule(obj);
                break;
            case 10002:
                // Anything but a Boolean true counts as failure. On success, a new
                // SettingsFragment replaces this one, and the back stack is popped through the
                // "SettingsFragment" entry inclusive.
                if ((obj instanceof Boolean) && (boolean) obj) {
                    getFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.flContent, SettingsFragment.newInstance())
                            .commit();

                    getFragmentManager().popBackStack("SettingsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    common.WanUtils.showErrorDialog(homeActivity);
                }

                // Both save outcomes hide the progress started in saveSchedule.
                homeActivity.showProgress(false);
                break;
            default:
                Logger.warn("ScheduleRebootFragment", "unknown update message: " + what + "!");
                homeActivity.showProgress(false);
                break;
        }
    }
}
