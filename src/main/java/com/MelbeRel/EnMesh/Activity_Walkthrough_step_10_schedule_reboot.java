/*
 * Collects a weekly reboot schedule and passes it on to the final check step. loadSettings fills
 * the switch, the seven day boxes and the time from the "sharedPreferences" store, and
 * SchedulePicker reports new times through onTimeSet. selectedDays mirrors the checked boxes, and
 * the day listener refuses to uncheck the last selected day. Next sends the enable flag, a sorted
 * comma-separated day list and an "HH:MM" time as extras, without saving them here. onCreate finds
 * the views, then binds the listeners, then loads, so that loaded values reach the widgets'
 * listeners.
 */
package com.MelbeRel.EnMesh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.BaseActivity;
import com.trendnet.meshapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Activity_Walkthrough_step_10_schedule_reboot extends BaseActivity implements SchedulePicker.OnTimeSelectedListener {
    private SwitchCompat scheduleSwitch;
    private TextView weeklyTitle;
    private RelativeLayout timeLayout;
    private TextView timeTitle;
    private TextView timeText;
    private ImageView arrow;
    private TextView nextButton;
    /**
     * Checkboxes in order from Sunday to Saturday; each box's index becomes its tag and its day
     * number.
     */
    private List<CheckBox> dayBoxes;

    private SchedulePicker picker;
    /**
     * Hour from 0 to 23, used as an index into the hours table of buildTimeString.
     */
    private int hour;
    /**
     * Not a count of minutes: 0 stands for :00 and 1 for :30, as an index into the minutes table
     * of buildTimeString.
     */
    private int minute;
    /**
     * Sorted set of checked day numbers, so buildWeekdayString lists the days in ascending order.
     */
    private Set<Integer> selectedDays;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_walkthrough_step_10_schedule_reboot);
        initViews();
        bindListeners();
        loadSettings();
    }

    private void initViews() {
        this.scheduleSwitch = this.findViewById(R.id.sw_schedule);
        this.weeklyTitle = this.findViewById(R.id.tv_weekly_schedule_title);
        this.timeLayout = this.findViewById(R.id.rl_time);
        this.timeTitle = this.findViewById(R.id.tv_time_title);
        this.timeText = this.findViewById(R.id.tv_time);
        this.arrow = this.findViewById(R.id.iv_arrow);
        this.nextButton = this.findViewById(R.id.btn_next);

        this.dayBoxes = new ArrayList<>();
        this.dayBoxes.add(this.findViewById(R.id.rb_sun));
        this.dayBoxes.add(this.findViewById(R.id.rb_mon));
        this.dayBoxes.add(this.findViewById(R.id.rb_tue));
        this.dayBoxes.add(this.findViewById(R.id.rb_wed));
        this.dayBoxes.add(this.findViewById(R.id.rb_thu));
        this.dayBoxes.add(this.findViewById(R.id.rb_fri));
        this.dayBoxes.add(this.findViewById(R.id.rb_sat));
    }

    private void bindListeners() {
        this.scheduleSwitch.setOnCheckedChangeListener(this::onScheduleToggled);
        this.timeLayout.setOnClickListener(this::onTimeLayoutClick);
        this.timeText.setOnClickListener(this::onTimeTextClick);
        this.arrow.setOnClickListener(this::onArrowClick);
        this.nextButton.setOnClickListener(this::onNextClick);

        for (CheckBox cb : this.dayBoxes) {
            cb.setOnCheckedChangeListener(this::onDayToggled);
        }
    }

    /**
     * Turning the switch off dims the labels and boxes to 0.75 alpha and disables the time
     * controls and day boxes. Their values stay, and Next still sends them.
     */
    private void onScheduleToggled(CompoundButton button, boolean isChecked) {
        float alpha;
        boolean enabled;
        if (isChecked) {
            alpha = 1F;
            enabled = true;
        } else {
            alpha = 0.75F;
            enabled = false;
        }
        this.weeklyTitle.setAlpha(alpha);
        this.timeTitle.setAlpha(alpha);
        this.timeText.setAlpha(alpha);
        this.timeLayout.setEnabled(enabled);
        this.timeText.setEnabled(enabled);
        this.arrow.setEnabled(enabled);
        for (CheckBox cb : this.dayBoxes) {
            cb.setAlpha(alpha);
            cb.setEnabled(enabled);
        }
    }

    /**
     * All three time controls open the picker at the current hour and half-hour index.
     */
    private void onTimeLayoutClick(View view) {
        this.picker.show(this.hour, this.minute);
    }

    private void onTimeTextClick(View view) {
        this.picker.show(this.hour, this.minute);
    }

    private void onArrowClick(View view) {
        this.picker.show(this.hour, this.minute);
    }

    /**
     * Example: with the switch on, Monday and Wednesday checked and 03:30 set, the extras are 1,
     * "1,3" and "03:30". This screen stays in the back stack.
     */
    private void onNextClick(View view) {
        Intent intent = new Intent(this, Activity_Walkthrough_step_11_finalcheck.class);
        if (this.scheduleSwitch.isChecked()) {
            intent.putExtra("PARAMS_KEY_SCHEDULE_ENABLE_INT", 1);
        } else {
            intent.putExtra("PARAMS_KEY_SCHEDULE_ENABLE_INT", 0);
        }
        intent.putExtra("PARAMS_KEY_SCHEDULE_WEEKDAY_STRING", this.buildWeekdayString());
        intent.putExtra("PARAMS_KEY_SCHEDULE_TIME_STRING", this.buildTimeString());
        this.startActivity(intent);
    }

    private void onDayToggled(CompoundButton button, boolean isChecked) {
        // The tag is the Integer day number that loadSettings sets, so the tags must exist before
        // this listener first fires.
        int day = (int) button.getTag();
        if (isChecked) {
            this.selectedDays.add(day);
        } else {
            // At least one day must stay selected
            if (this.hasMultipleDays()) {
                this.selectedDays.remove(day);
            } else {
                // Re-checking fires this listener again with true, which adds a day already in the
                // set, so the set does not change.
                button.setChecked(true);
            }
        }
    }

    private void loadSettings() {
        // Starts with all seven days; the loop below removes the days that are not in the saved
        // string.
        this.selectedDays = new TreeSet<Integer>() {{
            add(0);
            add(1);
            add(2);
            add(3);
            add(4);
            add(5);
            add(6);
        }};
        // Tags and selectedDays are set up before any setChecked call, because a call that changes
        // a box's state runs onDayToggled.
        for (int i = 0; i < this.dayBoxes.size(); i++) {
            this.dayBoxes.get(i).setTag(i);
        }

        this.picker = new SchedulePicker(this, this);

        SharedPreferences shf = this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        // A missing key counts as enabled.
        int isEnable = shf.getInt("PARAMS_KEY_SCHEDULE_ENABLE_INT", 1);
        this.scheduleSwitch.setChecked(isEnable == 1);
        try {
            String weekdayStr = shf.getString("PARAMS_KEY_SCHEDULE_WEEKDAY_STRING", "0,1,2,3,4,5,6");
            String[] arr = weekdayStr.split(",");
            List<String> list = new ArrayList<>(Arrays.asList(arr));
            for (int i = 0; i < this.dayBoxes.size(); i++) {
                CheckBox cb = this.dayBoxes.get(i);
                // Tokens must match exactly, so "1" selects Monday but " 1" does not.
                if (list.contains(String.valueOf(i))) {
                    cb.setChecked(true);
                    this.selectedDays.add(i);
                } else {
                    cb.setChecked(false);
                    this.selectedDays.remove(i);
                }
            }
        } catch (Exception ex) {
            for (CheckBox cb : this.dayBoxes) {
                cb.setChecked(true);
            }
        }
        try {
            // Example: "07:30" gives hour 7 and minute 1, and any minute text other than "00",
            // such as "15", becomes the :30 index. A value with no colon or with a non-numeric
            // hour falls back to 00:00.
            String timeStr = shf.getString("PARAMS_KEY_SCHEDULE_TIME_STRING", "00:00");
            String[] timeArr = timeStr.split(":");
            this.hour = Integer.valueOf(timeArr[0]);
            // minute holds an index: 0 for ":00", 1 for ":30"
            if (timeArr[1].equals("00")) {
                this.minute = 0;
            } else {
                this.minute = 1;
            }
        } catch (Exception ex) {
            this.hour = 0;
            this.minute = 0;
        }
        this.updateTimeText();
    }

    private boolean hasMultipleDays() {
        return this.selectedDays.size() > 1;
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        this.updateTimeText();
    }

    private String buildTimeString() {
        String[] hours = {
                "00",
                "01",
                "02",
                "03",
                "04",
                "05",
                "06",
                "07",
                "08",
                "09",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20",
                "21",
                "22",
                "23"
        };
        String[] minutes = {
                "00",
                "30"
        };
        // Example: hour 7 and minute 1 give "07:30".
        return hours[this.hour] + ":" + minutes[this.minute];
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        String timeText = this.buildTimeString();
        // The displayed form puts spaces around the colon, as in "07 : 30"; the extra uses the
        // form without spaces.
        timeText = timeText.replace(":", " : ");
        this.timeText.setText(timeText);
    }

    private String buildWeekdayString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer i : this.selectedDays) {
            // A comma goes before every value except the first, so the set {5, 1} yields "1,5".
            if (!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(",");
            }
            stringBuilder.append(i);
        }
        return stringBuilder.toString();
    }
}
