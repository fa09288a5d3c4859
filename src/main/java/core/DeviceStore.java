package core;

import android.content.Context;
import android.content.SharedPreferences;

import com.MelbeRel.EnMesh.model.DeviceProfile;
import com.senao.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Router profiles kept across restarts, as a JSON array in SharedPreferences, in the order they were first saved.
 * A profile is known by its uid and username.
 */
public class DeviceStore {
	private static final String PREFS = "device_profiles";
	private static final String KEY = "profiles";

	public static ArrayList<DeviceProfile> loadProfiles(Context context) {
		ArrayList<DeviceProfile> profiles = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				profiles.add(new DeviceProfile(o.optString("username"), o.optString("password"),
						o.optString("uid"), o.optBoolean("newApi", true)));
			}
		} catch (JSONException e) {
			Logger.error("DeviceStore", "stored profiles unreadable: " + e.getMessage());
		}
		return profiles;
	}

	/** Replaces the stored profile with the same uid and username in its place, else adds it at the end. */
	public static void saveProfile(Context context, DeviceProfile profile) {
		ArrayList<DeviceProfile> profiles = loadProfiles(context);
		int index = indexOf(profiles, profile);
		if (index < 0)
			profiles.add(profile);
		else
			profiles.set(index, profile);
		store(context, profiles);
	}

	public static void deleteProfile(Context context, DeviceProfile profile) {
		ArrayList<DeviceProfile> profiles = loadProfiles(context);
		int index = indexOf(profiles, profile);
		if (index >= 0) {
			profiles.remove(index);
			store(context, profiles);
		}
	}

	private static int indexOf(ArrayList<DeviceProfile> profiles, DeviceProfile profile) {
		for (int i = 0; i < profiles.size(); i++) {
			DeviceProfile p = profiles.get(i);
			if (same(p.getUid(), profile.getUid()) && same(p.getUsername(), profile.getUsername()))
				return i;
		}
		return -1;
	}

	private static boolean same(String a, String b) {
		// a missing value is stored as none and read back as ""
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	private static void store(Context context, ArrayList<DeviceProfile> profiles) {
		JSONArray array = new JSONArray();
		try {
			for (DeviceProfile p : profiles) {
				array.put(new JSONObject().put("username", p.getUsername()).put("password", p.getPassword())
						.put("uid", p.getUid()).put("newApi", p.getNewApi()));
			}
		} catch (JSONException e) {
			Logger.error("DeviceStore", "cannot store profiles: " + e.getMessage());
			return;
		}
		prefs(context).edit().putString(KEY, array.toString()).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
