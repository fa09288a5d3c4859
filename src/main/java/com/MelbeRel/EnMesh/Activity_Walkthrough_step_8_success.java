/*
 * Shows the wizard's success screen full screen with the display kept on, and picks where Next
 * leads from AppSettings.isConfigured(), read once in onCreate. When that flag is set, the screen
 * is relabelled "5." with the matching dots image, and Next opens the reloading step; otherwise
 * Next opens the login-password step.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import core.AppSettings;
import core.BaseActivity;

public class Activity_Walkthrough_step_8_success extends BaseActivity {

    TextView titleText;
    TextView nextButton;


    ImageView dotsImage;
    /**
     * Cached in onCreate and read by the click listener, so a change to AppSettings after this
     * screen is created does not change where Next goes.
     */
    Boolean isConfigured = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_walkthrough_step_8_success);

        // The title view is found through the support library's id, not the app's own R class.
        titleText = (TextView) findViewById(android.support.v4.R.id.title);
        dotsImage = (ImageView) findViewById(R.id.radio);

        isConfigured =  AppSettings.isConfigured();

        if(isConfigured) {
            // shorter wizard: this screen becomes step 5
            titleText.setText("5.");
            dotsImage.setBackgroundResource(R.drawable.img_wizard_6dots_5);
        }

        nextButton = (TextView) findViewById(R.id.btn_next);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same cached flag as the relabelling above, so the step number shown and
                // the next screen always agree.
                if(isConfigured) {
                    Intent intent = new Intent(Activity_Walkthrough_step_8_success.this, Activity_Walkthrough_step_12_reloading.class);
                    startActivity(intent);

                }else{
                    startActivity(new Intent(Activity_Walkthrough_step_8_success.this, Activity_Walkthrough_step_9_loginpw.class));
                }

            }
        });

    }

}
