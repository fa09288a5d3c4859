/*
 * Lists the device profiles saved in DeviceStore and works in two modes. In select mode, tapping a
 * row returns that profile's username, password, uid and newapi value to the caller with
 * RESULT_OK. In delete mode, tapping a row toggles its checkbox, and OK removes every checked
 * profile from both the store and the adapter. setSelectionMode ties the modes together: it swaps
 * back/delete for ok/cancel, reloads profiles when entering select mode, and tells the adapter
 * whether to show checkboxes. OK is enabled only while at least one row is checked, which is
 * tracked through the adapter's callbacks.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.MelbeRel.EnMesh.adapter.ProfileListAdapter;
import com.MelbeRel.EnMesh.model.DeviceProfile;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import core.AppConfig;
import core.BaseActivity;
import core.DeviceStore;

import java.util.ArrayList;

public class Activity_profile_selection extends BaseActivity implements ProfileListAdapter.OnItemCheckedListener {

	private static final boolean debug = AppConfig.DEBUG;
	
	private Activity_profile_selection activity = null;

	TextView messageText;
	
	private ListView deviceList;
	
	private ArrayList<DeviceProfile> devices = new ArrayList<>();

	private ProfileListAdapter adapter;

	private Button backButton;
	private Button deleteButton;
	private TextView okText;
	private TextView cancelText;

	// mode 0: profiles are checked for deletion; mode 1: a tapped profile is returned
	private static final int MODE_DELETE = 0;
	private static final int MODE_SELECT = 1;

	/**
	 * Starts as MODE_DELETE. When there are no profiles, onCreate never changes it and attaches no
	 * adapter.
	 */
	private int selectionMode = MODE_DELETE;

	@Override
	public void onBackPressed()
	{
		// In delete mode, with profiles listed, back returns to select mode instead of leaving.
		if (selectionMode == MODE_DELETE && deviceList.getAdapter() != null)
		{
			setSelectionMode(MODE_SELECT);
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setContentView(R.layout.activity_profile_selection);
	    
		activity = this;

		backButton = (Button) findViewById(R.id.btn_back);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		okText = (TextView) findViewById(R.id.tv_ok);
		cancelText = (TextView) findViewById(R.id.tv_cancel);

		messageText = (TextView) findViewById(R.id.textview_message);
		String appname = getResources().getString(R.string.app_name);
		String message = String.format(getResources().getString(R.string.login_profile_message), appname);
		messageText.setText(message);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setSelectionMode(MODE_DELETE);
			}
		});

		okText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				deleteSelected();
			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setSelectionMode(MODE_SELECT);
			}
		});

		deviceList = (ListView) findViewById(R.id.list_devices);
		
		devices = DeviceStore.loadProfiles(activity);
		
		// The adapter is built in both branches but attached to the list only when there are
		// profiles.
		adapter = new ProfileListAdapter(activity, deviceList, devices);
		if(devices==null || devices.isEmpty() || devices.size() == 0) {
			// With no profiles, the delete button is disabled and dimmed, and the list stays
			// without an adapter.
			setButtonEnabled(deleteButton, false);

		} else {
			deviceList.setAdapter(adapter);
			adapter.setOnItemCheckedListener(this);

			setSelectionMode(MODE_SELECT);
		}
		
	}

	@Override
	public void onItemClick(View view, int position, int id)
	{
		if(debug) Logger.log("activity_profile_selection", "item clicked: " + position);
		if (selectionMode == MODE_DELETE)
		{
			AppCompatCheckBox checkbox =
					(AppCompatCheckBox )view.findViewById(R.id.checkout);
			if (checkbox != null) {
				checkbox.setChecked(!checkbox.isChecked());
			}
		}
		else
		{
			// The extras go on the intent that started this activity, which is then handed back
			// through setResult. The position indexes devices, which is reloaded from the store
			// each time select mode is entered.
			getIntent().putExtra("username", devices.get(position).getUsername());
			getIntent().putExtra("password", devices.get(position).getPassword());
			getIntent().putExtra("uid", devices.get(position).getUid());
			getIntent().putExtra("newapi", devices.get(position).getNewApi());
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}

	/**
	 * Takes a TextView so it serves both the Buttons and the plain text views. A disabled view is
	 * dimmed to alpha 0.5.
	 */
	private void setButtonEnabled(TextView button, boolean enabled)
	{
		button.setEnabled(enabled);
		if (!enabled)
			button.setAlpha(0.5f);
		else
			button.setAlpha(1.0f);
	}

	@Override
	public void onItemCheckedChanged(View view, int position, boolean ischecked)
	{
		if(debug) Logger.log("activity_profile_selection", "item " + (ischecked ? "checked: " : "unchecked: ") + position);
		// Positions outside the current devices list are ignored.
		if (position < 0 || position >= devices.size())
			return;

		updateOkButton(ischecked);
	}

	/**
	 * Checking a row enables OK at once, but unchecking disables it only when the adapter reports
	 * no checked rows left. With two rows checked, unchecking one keeps OK enabled, and unchecking
	 * the second disables it.
	 */
	private void updateOkButton(boolean ischecked)
	{
		if (ischecked) {
			setButtonEnabled(okText, true);
		}
		else
		{
			if (!adapter.hasCheckedItem()) {
				setButtonEnabled(okText, false);
			}
		}
	}

	private void setSelectionMode(int mode)
	{
		selectionMode = mode;
		if (selectionMode == MODE_DELETE)
		{
			// OK starts disabled on entering delete mode and stays so until a row is checked.
			setButtonEnabled(okText, false);
			deleteButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			okText.setVisibility(View.VISIBLE);
			cancelText.setVisibility(View.VISIBLE);
		}
		else if (mode == MODE_SELECT)
		{
			// Reloading here makes devices reflect any deletions, and the delete button is hidden
			// once no profiles remain.
			devices = DeviceStore.loadProfiles(activity);
			if(devices == null || devices.isEmpty() || devices.size() == 0) {
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
			deleteButton.setVisibility(View.VISIBLE);

			}
			backButton.setVisibility(View.VISIBLE);
			okText.setVisibility(View.INVISIBLE);
			cancelText.setVisibility(View.INVISIBLE);
		}

		// Runs for both modes, so checkboxes show only in delete mode.
		adapter.setCheckMode(selectionMode == MODE_DELETE);
	}

	private void deleteSelected()
	{
		ArrayList<DeviceProfile> selectedDevices = adapter.getCheckedItems();
		// A null list is logged when debugging and leaves the mode unchanged.
		if (selectedDevices == null) {
			if (debug) Logger.error("activity_profile_selection", "cannot delete with null list!");
			return;
		}

		// Each checked profile is removed from the store and from the adapter. Switching to select
		// mode then reloads devices, and notifyDataSetChanged redraws the list.
		for (int i = 0; i < selectedDevices.size(); i++)
		{
			DeviceProfile device = selectedDevices.get(i);
			DeviceStore.deleteProfile(activity, device);
			adapter.removeItem(device);
		}
		setSelectionMode(MODE_SELECT);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
