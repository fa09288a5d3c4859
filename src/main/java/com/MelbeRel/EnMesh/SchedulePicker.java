/*
 * Shows a two-column time dialog. show builds an hour picker and a minute picker through
 * createPicker and puts them side by side. On OK it passes both picker values to the listener;
 * cancel calls nothing. The values are indices: the HOURS index equals the hour, and MINUTES index
 * 1 means :30, so 07:30 arrives as onTimeSet(7, 1).
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.trendnet.meshapp.R;

/**
 * Dialog for the reboot time: an hour 0-23 and a minute index, 0 for ":00" or 1 for ":30".
 */
public class SchedulePicker {

    public interface OnTimeSelectedListener {
        void onTimeSet(int hour, int minute);
    }

    private static final String[] HOURS = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
            "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
    /**
     * Index order matters: 0 is ":00" and 1 is ":30", the values callers pass in and receive back.
     */
    private static final String[] MINUTES = {":00", ":30"};

    private final Context context;
    private final OnTimeSelectedListener listener;

    public SchedulePicker(Context context, OnTimeSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(int hour, int minuteIndex) {
        // Out-of-range starting values are clamped in createPicker, so no exception reaches the
        // caller.
        final NumberPicker hourPicker = createPicker(HOURS, hour);
        final NumberPicker minutePicker = createPicker(MINUTES, minuteIndex);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.addView(hourPicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(minutePicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setTitle(R.string.schedule_picker_title)
                .setView(row)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at tap time, so the listener gets what is showing when OK is
                        // pressed.
                        listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private NumberPicker createPicker(String[] values, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        // The range is set before the labels because NumberPicker checks the label count against
        // the range.
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        // Clamps into 0..length-1: for hours, 25 becomes 23 and -3 becomes 0.
        picker.setValue(Math.max(0, Math.min(value, values.length - 1)));
        // Keeps the picker's inner text field from taking focus, so scrolling is the only way to
        // change it and no keyboard opens.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }
}
