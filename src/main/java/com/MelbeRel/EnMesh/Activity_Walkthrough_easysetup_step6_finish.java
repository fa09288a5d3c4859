/*
 * Final easy setup screen, which offers to add more nodes or to finish. Add returns to the
 * existing 1to3 setup screen. Done clears the walkthrough flag and goes home, while the back
 * button and the back key go home without clearing it. navigateHome sends a user who is not logged
 * in to the login screen in a new task. A logged-in user instead gets the home and session refresh
 * flags set before HomeActivity is brought back to the top.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import core.BaseActivity;
import core.AppSettings;
import com.trendnet.meshapp.R;

public class Activity_Walkthrough_easysetup_step6_finish extends BaseActivity {
    /**
     * This activity itself, used as the Context for intents.
     */
    private Activity_Walkthrough_easysetup_step6_finish context;

    ImageView radioIcon;

    TextView addButton;

    Button doneButton;

    Button backButton;

    Boolean finished = false;

    TextView title;

    /**
     * super.onBackPressed finishes this screen, and navigateHome then opens login or home.
     */
    public void onBackPressed() {
        super.onBackPressed();
        this.navigateHome();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_walkthrough_easysetup_step6_finish);
        this.context = this;
        this.title = (TextView) this.findViewById(android.support.v4.R.id.title);
        this.radioIcon = (ImageView) this.findViewById(R.id.radio);
        this.addButton = (TextView) this.findViewById(R.id.btn_add);
        this.doneButton = (Button) this.findViewById(R.id.btn_done);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, Activity_Walkthrough_easysetup_1to3.class);
                // CLEAR_TOP returns to an existing 1to3 screen in the stack and removes
                // the screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Activity_Walkthrough_easysetup_step6_finish.this.startActivity(intent);
                Activity_Walkthrough_easysetup_step6_finish.this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                Activity_Walkthrough_easysetup_step6_finish.this.finish();
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only Done clears the walkthrough flag; the Add and back paths leave it
                // unchanged.
                AppSettings.setWalkthroughActive(false);
                Activity_Walkthrough_easysetup_step6_finish.this.navigateHome();
            }
        });
        this.backButton = (Button) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity_Walkthrough_easysetup_step6_finish.this.navigateHome();
            }
        });
    }

    public void navigateHome() {
        Intent intent;
        if (!AppSettings.isLoggedIn()) {
            intent = new Intent(this.context, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // The refresh flags are static, so they stay set for whichever screen reads them next.
            // Only the logged-in branch sets them.
            HomeActivity.needRefresh = true;
            SessionState.needRefresh = true;
            intent = new Intent(this.context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        this.startActivity(intent);
        this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        this.finish();
    }
}
