package com.fenvaza.mallcomm.model;

import com.fenvaza.mallcomm.Helpers.ProfileStore;

public class DeviceInfo {
	public String model;
	public String manufacturer;
	public String osVersion;
	public String appId;
	public String locale;
	public String deviceName;
	public int id;

	public DeviceInfo() {

		// Values are copied from the ProfileStore instance once, at construction.
		final ProfileStore profile = ProfileStore.getInstance();

		id = profile.getProfileId();
		model = profile.getFirstName();
		manufacturer = profile.getLastName();
		osVersion = profile.getEmail();
		appId = profile.getPhone();
		locale = profile.getSecurityPhone();
		deviceName = profile.getPassword();
	}
}
