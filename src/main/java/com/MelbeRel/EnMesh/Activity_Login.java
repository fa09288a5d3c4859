/*
 * Runs the login screen. Tapping login disables the button and hands four things to
 * MeshHttpConnector.Login: the typed credentials, the host and port from AppConfig, and the
 * handler, which gets the result back as message code 100. onLoginResult is where every attempt
 * ends, including a call that fails to start. It re-enables the button before either saving the
 * profile and moving on, or showing an error. Picking a saved profile only fills the two fields;
 * the user still taps login.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.MelbeRel.EnMesh.model.DeviceProfile;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;
import core.AppConfig;
import core.AppSettings;
import core.BaseActivity;
import core.DeviceStore;

/**
 * The launcher: logs in to the router at the address setting, saves the profile and opens the home
 * screen. Saved profiles and the intro tour are reached from here.
 */
public class Activity_Login extends BaseActivity {

    /**
     * Request code for the profile picker, checked again in onActivityResult so other results are
     * ignored.
     */
    private static final int PICK_PROFILE = 1;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;

    /**
     * Only messages with what 100, the code passed to Login below, reach onLoginResult; msg.obj
     * goes on unchanged as the result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                onLoginResult(msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameEdit = (EditText) findViewById(R.id.edit_username);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Activity_Login.this, Activity_profile_selection.class), PICK_PROFILE);
            }
        });
        findViewById(R.id.tv_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Activity_Login.this, Activity_introduction_pager.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent leaves the fields as typed.
        if (requestCode == PICK_PROFILE && resultCode == Activity.RESULT_OK && data != null) {
            usernameEdit.setText(data.getStringExtra("username"));
            passwordEdit.setText(data.getStringExtra("password"));
        }
    }

    private void login() {
        // Runs before AppConfig.host and AppConfig.port are read in the call below.
        AppConfig.refresh();
        // Stays disabled until onLoginResult, so a second attempt can't start while one is
        // pending.
        loginButton.setEnabled(false);
        if (!MeshHttpConnector.Login(AppConfig.host, AppConfig.port, usernameEdit.getText().toString(),
                passwordEdit.getText().toString(), handler, 100)) {
            // Login returned false, so no message will arrive; passing null shows the connection
            // error at once and re-enables the button.
            onLoginResult(null);
        }
    }

    /**
     * Boolean true: logged in. A String is the router's refusal, shown as it is. null: no answer.
     */
    private void onLoginResult(Object result) {
        // Re-enabled first on every path, success included.
        loginButton.setEnabled(true);
        if (Boolean.TRUE.equals(result)) {
            // The profile is built from AppSettings login and device info, not from the text
            // fields, and saved with the flag true.
            DeviceStore.saveProfile(this, new DeviceProfile(AppSettings.getLoginInfo().account,
                    AppSettings.getLoginInfo().password, AppSettings.getDeviceInfo().uid, true));
            startActivity(new Intent(this, HomeActivity.class));
            // Finishing removes the login screen from the back stack, so back from HomeActivity
            // does not return here.
            finish();
        } else {
            // Only a String gets the router-refusal text; Boolean.FALSE, null or any other object
            // gets the connection error.
            String message = result instanceof String
                    ? getString(R.string.login_failed, result) : getString(R.string.error_connection);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_alert_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }
    }
}
