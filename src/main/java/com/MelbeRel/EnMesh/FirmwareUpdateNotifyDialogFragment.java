/*
 * Runs a countdown dialog the user can't cancel. startWaiting stores the seconds and starts a
 * one-second CountDownTimer. Each tick rewrites the dialog message; the finish opens login in a
 * fresh task and dismisses the dialog. onCreateDialog reads secondsLeft, so the first text shows
 * whatever count was stored when the dialog was built.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.trendnet.meshapp.R;

/**
 * Shown while the router applies new settings: counts the seconds down, then opens the login
 * screen.
 */
public class FirmwareUpdateNotifyDialogFragment extends DialogFragment {

    /**
     * Seconds shown in the message; written by startWaiting and by every tick.
     */
    private int secondsLeft;

    public static FirmwareUpdateNotifyDialogFragment newInstance() {
        return new FirmwareUpdateNotifyDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.firmware_update_waiting, secondsLeft))
                .create();
    }

    /**
     * The tag names the caller. At zero the login screen opens in a new task.
     */
    public void startWaiting(final Activity activity, String tag, int seconds) {
        secondsLeft = seconds;
        // Multiplied as a long, so a large second count does not overflow int.
        new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 29,400 ms left shows 29.
                secondsLeft = (int) (millisUntilFinished / 1000);
                AlertDialog dialog = (AlertDialog) getDialog();
                // Null while the dialog isn't showing; the count still advances.
                if (dialog != null) {
                    dialog.setMessage(activity.getString(R.string.firmware_update_waiting, secondsLeft));
                }
            }

            @Override
            public void onFinish() {
                activity.startActivity(new Intent(activity, Activity_Login.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                // Allows dismissing even after the host has saved its state.
                dismissAllowingStateLoss();
            }
        }.start();
    }
}
