/*
 * Lists DeviceProfile rows by username, with a checkbox per row that shows only in check mode. The
 * constructor hooks the ListView's item clicks and forwards them to the listener. Checkbox changes
 * update checkedProfiles and also reach the listener. Checked state is kept per profile object,
 * not per row view, so getView sets each reused view back from checkedProfiles.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.MelbeRel.EnMesh.model.DeviceProfile;
import com.trendnet.meshapp.R;

import java.util.ArrayList;

/**
 * Rows of stored profiles by username. In check mode each row shows a checkbox; the checked
 * profiles are kept until the mode changes.
 */
public class ProfileListAdapter extends BaseAdapter {

	public interface OnItemCheckedListener {
		void onItemClick(View view, int position, int id);
		void onItemCheckedChanged(View view, int position, boolean ischecked);
	}

	private LayoutInflater inflater;
	private ArrayList<DeviceProfile> profiles;
	/**
	 * Searched with contains and remove, so the profile's equals decides which entries count as
	 * checked.
	 */
	private ArrayList<DeviceProfile> checkedProfiles = new ArrayList<>();
	private boolean checkMode = false;
	private OnItemCheckedListener listener;

	public ProfileListAdapter(Context context, ListView listView, ArrayList<DeviceProfile> profiles) {
		this.inflater = LayoutInflater.from(context);
		this.profiles = profiles != null ? profiles : new ArrayList<DeviceProfile>();
		// Row clicks go through the ListView here, not through getView.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id passed on is the position from getItemId, cast to int.
				if (listener != null)
					listener.onItemClick(view, position, (int) id);
			}
		});
	}

	public void setOnItemCheckedListener(OnItemCheckedListener listener) {
		this.listener = listener;
	}

	/** Shows or hides the checkboxes; either way no profile stays checked. */
	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
		checkedProfiles.clear();
		notifyDataSetChanged();
	}

	public boolean hasCheckedItem() {
		return !checkedProfiles.isEmpty();
	}

	/** A copy, so the caller may remove items while walking it. */
	public ArrayList<DeviceProfile> getCheckedItems() {
		return new ArrayList<>(checkedProfiles);
	}

	public void removeItem(DeviceProfile profile) {
		profiles.remove(profile);
		// Also unchecks it; nothing is redrawn here, so the list shows the change only after
		// notifyDataSetChanged.
		checkedProfiles.remove(profile);
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: inflater.inflate(R.layout.list_item_profile, parent, false);
		final DeviceProfile profile = profiles.get(position);
		((TextView) row.findViewById(R.id.tv_username)).setText(profile.getUsername());

		AppCompatCheckBox checkBox = (AppCompatCheckBox) row.findViewById(R.id.checkout);
		// Cleared first so setChecked on a reused row doesn't fire the previous row's listener and
		// change checkedProfiles.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checkedProfiles.contains(profile));
		// Visibility does not change the checked set; only setCheckMode clears it.
		checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The contains check keeps a profile from being added twice.
				if (!isChecked)
					checkedProfiles.remove(profile);
				else if (!checkedProfiles.contains(profile))
					checkedProfiles.add(profile);
				// Passes the row and position captured when this row was bound.
				if (listener != null)
					listener.onItemCheckedChanged(row, position, isChecked);
			}
		});
		return row;
	}
}
