/*
 * onCreate starts the loading animation and a 150-second countdown that shows progress as a
 * percentage. It then sends the MACs of "selectedList" to the router. The flow moves on in one of
 * two ways. If the what 104 reply arrives, it opens the retry screen or step 5. If the countdown
 * finishes, step 5 opens one second after 100% is shown. Both paths finish this activity.
 * onDestroy then stops the timer, the connector's requests for handler, and any queued 104
 * message.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import core.BaseActivity;
import core.AppConfig;
import core.AppSettings;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Progress screen shown while the nodes join: it sends the add request for "selectedList", and
 * its what 104 result opens the retry screen if MACs failed, or step 5 if none did. Otherwise it
 * opens step 5 when the 150-second timer runs out.
 */
public class Activity_Walkthrough_easysetup_sync extends BaseActivity {

    private static final boolean DEBUG = AppConfig.DEBUG;

    /**
     * Percentage from 0 to 100, recomputed on each tick. It is static, so every instance of this
     * screen shares it.
     */
    private static int progress = 0;

    public static TextView timeText;

    private MeshHttpConnector connector = null;

    /**
     * Frame animation taken from the loading image's background and started in onCreate.
     */
    private AnimationDrawable loadingAnimation;

    ImageView loadingGif;

    CountDownTimer countDownTimer;

    /**
     * Returning true marks the back key as handled, so the default back action that would finish
     * the screen never runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Block the back key while syncing
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_walkthrough_easysetup_sync);
        this.loadingGif = (ImageView) this.findViewById(R.id.loading_gif);
        this.loadingGif.setVisibility(View.VISIBLE);
        this.loadingGif.setBackgroundResource(R.drawable.gif_enmesh_loading);
        // The background is cast to AnimationDrawable, so the loading drawable resource must be a
        // frame animation.
        this.loadingAnimation = (AnimationDrawable) this.loadingGif.getBackground();
        this.loadingAnimation.start();
        this.timeText = (TextView) this.findViewById(android.support.v4.R.id.time);
        this.startProgressTimer();
        // The nodes of "selectedList" are sent to the router; its FailList comes back as what 104.
        ArrayList<String> macs = new ArrayList<>();
        // The cast and the loop need "selectedList" to be present. The MACs keep the order of the
        // list.
        for (MeshHttpConnector.MeshNode node : (ArrayList<MeshHttpConnector.MeshNode>) this.getIntent().getSerializableExtra("selectedList")) {
            macs.add(node.mac);
        }
        // The send result is not checked here. If no reply arrives, the countdown still leads to
        // step 5.
        MeshHttpConnector.EzSetupAddMeshNotes(AppSettings.getLoginInfo().host, AppConfig.port, AppSettings.getLoginInfo().account, AppSettings.getLoginInfo().password, macs, this.handler, 104);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        // Cancelling the timer, the pending request and queued 104 messages keeps a late tick,
        // finish or result from opening a screen after this one is gone.
        this.countDownTimer.cancel();
        MeshHttpConnector.stopRequests(this.handler);
        this.handler.removeMessages(104);
        super.onDestroy();
    }

    private void showFailedDevices(ArrayList<String> failedMacs) {
        // A null or empty list means no node is reported as failed, so the flow goes straight to
        // step 5.
        if (failedMacs != null && failedMacs.size() != 0) {
            Intent intent = new Intent(this, Activity_Walkthrough_easysetup_step5_fail_retry.class);
            // Copying the incoming extras keeps "selectedList" in the intent, and the retry screen
            // reads it together with "failmaclist".
            Bundle extras = new Bundle(this.getIntent().getExtras());
            extras.putStringArrayList("failmaclist", failedMacs);
            intent.putExtras(extras);
            this.startActivity(intent);
            this.finish();
        } else {
            this.openStep5();
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            Object obj = message.obj;
            if (message.what == 104) {
                // A String is the router's FailList of comma-separated MACs. Any other payload that
                // is not an ArrayList is treated as no failures.
                if (obj != null && obj instanceof ArrayList) {
                    Activity_Walkthrough_easysetup_sync.this.showFailedDevices((ArrayList) obj);
                } else if (obj instanceof String) {
                    // Example: "AA,BB" becomes the list [AA, BB].
                    Activity_Walkthrough_easysetup_sync.this.showFailedDevices(new ArrayList<>(Arrays.asList(((String) obj).split(","))));
                } else {
                    Activity_Walkthrough_easysetup_sync.this.showFailedDevices(null);
                }
            }

            super.handleMessage(message);
        }
    };

    private void startProgressTimer() {
        // 150000 ms in total, with a tick every 1000 ms.
        this.countDownTimer = new CountDownTimer(150000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                if (AppConfig.DEBUG) {
                    Log.e("tick set process", millisUntilFinished / 1000L + "");
                }
                // The seconds left are truncated and turned into an elapsed share. With 120000 ms
                // left, (150 - 120) * 100 / 150 = 20, so 20% is shown, and integer division rounds
                // down.
                Activity_Walkthrough_easysetup_sync.progress =
                        (int) (150 - millisUntilFinished / 1000) * 100 / 150;
                Activity_Walkthrough_easysetup_sync.this.timeText.setText(Activity_Walkthrough_easysetup_sync.progress + "%");
            }

            public void onFinish() {
                if (AppConfig.DEBUG) {
                    Log.e("tick set process", "finish");
                }

                // The last tick can come before zero, so 100% is set explicitly. Step 5 then opens
                // one second later.
                Activity_Walkthrough_easysetup_sync.this.timeText.setText("100%");
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        Activity_Walkthrough_easysetup_sync.this.openStep5();
                    }
                }, 1000L);
            }
        };
        this.countDownTimer.start();
    }

    public void openStep5() {
        // Step 5 opens with no extras, and this screen finishes so the user cannot return to it.
        this.startActivity(new Intent(this, Activity_Walkthrough_easysetup_step5.class));
        this.finish();
    }
}
