/*
 * Collects the router login username and password during the wizard. Next stays disabled until the
 * password has at least 8 characters and the username is not empty, and this is checked again on
 * every edit to either field. Tapping Next runs validateAndContinue, which either shows an error
 * dialog or copies both values into the static fields of BleCommands and WifiSettings, opens the
 * Wi-Fi info step and clears the configured flag.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.MelbeRel.EnMesh.ble.BleCommands;
import com.MelbeRel.EnMesh.ble.WifiSettings;
import com.trendnet.meshapp.R;

import core.AppSettings;
import core.BaseActivity;

public class Activity_Walkthrough_step_9_loginpw extends BaseActivity {

	private Context context;

	private TextView titleMessage;
	private TextView titleMessage2;
	private TextView nextButton;
	private Button backButton;

	private TextView message2View;

	private EditText usernameEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_walkthrough_step_9_loginpw);

		context = this;

		// Set layout

		usernameEdit = (EditText)findViewById(R.id.edit_username);
		passwordEdit = (EditText)findViewById(R.id.editText_Password);

		nextButton = (TextView)findViewById(R.id.btn_next);

		String appname = getResources().getString(R.string.app_name);

		titleMessage = (TextView)findViewById(R.id.title_message);
		titleMessage2 = (TextView)findViewById(R.id.title_message_3);

		titleMessage.setText(String.format(
				getResources().getString(R.string.wizard_step8_loginpw_title), appname));
		titleMessage2.setText(String.format(
				getResources().getString(R.string.wizard_step8_loginpw_message2), appname));
		message2View = (TextView)findViewById(R.id.message_2);
		// Tapping this text empties the password, and through the watcher this disables Next
		// again, because a length of 0 is below 8.
		message2View.setOnClickListener((View v) -> clearPassword(v));

		// Called once before any listener is attached, so Next starts in the state that matches
		// the fields' initial contents.
		updateNextButtonState();
		// Text change listener
		TextWatcher textWatcher =  new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateNextButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateNextButtonState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButtonState();
			}
		};

		usernameEdit.addTextChangedListener(textWatcher);
		passwordEdit.addTextChangedListener(textWatcher);

		nextButton.setOnClickListener((View v) -> onNextClicked(v));

		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener((View v) -> onBackClicked(v));
	}

	private void clearPassword(View v) {
		passwordEdit.setText("");
	}

	private void onNextClicked(View v) {
		validateAndContinue();
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Both clickable and enabled are switched, and alpha shows the state. For example, username
	 * "admin" with password "abc12345" (8 characters) enables Next at alpha 1.0, while "abc1234"
	 * (7 characters) disables it at alpha 0.5.
	 */
	public void updateNextButtonState() {
		// check password length
		if(passwordEdit.getText().toString().length() >= 8
				&& usernameEdit.getText().toString().length() != 0 ) {
			nextButton.setClickable(true);
			nextButton.setEnabled(true);
			nextButton.setAlpha(1.0f);
		} else {
			nextButton.setClickable(false);
			nextButton.setEnabled(false);
			nextButton.setAlpha(0.5f);
		}
	}

	/**
	 * The checks run in order: username length, then forbidden characters, then password length.
	 * The first one that fails shows its dialog and nothing is saved.
	 */
	public void validateAndContinue() {
		if(AppSettings.isInvalidLength(usernameEdit.getText().toString())) {
			showErrorDialog(getResources()
					.getString(R.string.wizard_dialog_loginusername_length));
		} else if(usernameEdit.getText().toString().contains("#")
				|| usernameEdit.getText().toString().contains("`")
				|| usernameEdit.getText().toString().contains("'")
				|| usernameEdit.getText().toString().contains("\"")
				|| usernameEdit.getText().toString().contains(":")
				|| usernameEdit.getText().toString().contains("\\")
				|| usernameEdit.getText().toString().contains("/")
				|| usernameEdit.getText().toString().contains("[")
				|| usernameEdit.getText().toString().contains("]")
				|| usernameEdit.getText().toString().contains("&")
				|| usernameEdit.getText().toString().contains(" ")) {
			showErrorDialog(getResources()
					.getString(R.string.wizard_dialog_loginusername_length));
		} else if(AppSettings.isInvalidLength(passwordEdit.getText().toString())) {
			showErrorDialog(getResources()
					.getString(R.string.wizard_dialog_loginpw_length));
		} else {
			// The credentials are stored in static fields of both classes before the next step
			// starts, so later screens can read them without intent extras.
			BleCommands.username = usernameEdit.getText().toString();
			BleCommands.password = passwordEdit.getText().toString();

			WifiSettings.username = usernameEdit.getText().toString();
			WifiSettings.password = passwordEdit.getText().toString();

			Intent intent = new Intent(context,
					Activity_Walkthrough_step_10_wifiinfo.class);
			startActivity(intent);

			// The configured flag is cleared only after the credentials are accepted. This
			// activity is not finished, so Back from the next step returns here.
			AppSettings.setConfigured(false);
		}
	}

	public void showErrorDialog(String errorMessage) {
		new AlertDialog.Builder(context)
				.setTitle(getResources().getString(R.string.wizard_dialog_title))
				.setMessage(errorMessage)
				.setPositiveButton(
						getResources().getString(R.string.wizard_dialog_ok),
						(dialogInterface, which) -> onDialogOkClicked(dialogInterface, which)
				)
				.show();
	}

	/**
	 * The body is empty because pressing an AlertDialog button already dismisses the dialog.
	 */
	private static void onDialogOkClicked(DialogInterface dialogInterface, int which) {
		// do nothing
		return;
	}

}
