package com.MelbeRel.EnMesh.model;

/**
 * Login of a router the app has logged in to: its username, password, uid and whether it speaks the new API.
 */
public class DeviceProfile {
	private String username;
	private String password;
	private String uid;
	private boolean newApi;

	public DeviceProfile(String username, String password, String uid, boolean newApi) {
		this.username = username;
		this.password = password;
		this.uid = uid;
		this.newApi = newApi;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUid() {
		return uid;
	}

	public boolean getNewApi() {
		return newApi;
	}
}
