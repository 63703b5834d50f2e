/*
 * Holds one pickable contact: a display name, an address used as the SMS number or email
 * recipient, and a checked flag.
 */
package com.fenvaza.mallcomm.contacts;

public class Contact {
	public String name;
	public String address;
	public boolean checked = false;

	public Contact(String name, String address, ContactsFragment.InviteMode mode) {
		this.name = name;
		this.address = address;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
