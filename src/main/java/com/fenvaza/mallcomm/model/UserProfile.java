/*
 * Snapshots the signed-in profile's id, name, contact details and password from ProfileStore when
 * constructed. Its fields are public and writable, and nothing here writes them back to the store.
 */
package com.fenvaza.mallcomm.model;

import com.fenvaza.mallcomm.Helpers.ProfileStore;

public class UserProfile {
	public String firstName;
	public String lastName;
	public String email;
	public String phone;
	public String securityPhone;
	public String password;
	public int id;

	public UserProfile() {

		// Values are copied from the ProfileStore instance once, at construction.
		final ProfileStore profile = ProfileStore.getInstance();

		id = profile.getProfileId();
		firstName = profile.getFirstName();
		lastName = profile.getLastName();
		email = profile.getEmail();
		phone = profile.getPhone();
		securityPhone = profile.getSecurityPhone();
		password = profile.getPassword();
	}
}
