/*
 * Reads a user account from JSON that comes in one of two layouts: nested "local", "role",
 * "centre", "security" and "info" objects, or the same values as flat keys on the top-level
 * object. Each group is checked on its own, so the two layouts can be mixed. fromJsonArray keeps
 * only accounts that pass isValid, and toToken packs the ids and status flags into a Base64
 * string.
 */
package com.fenvaza.mallcomm.model;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.MallcommApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccount {

	public int localId;
	public int roleId;
	public int centreId;
	public int emailVerified;
	public int approved;
	public int approvedStatus;
	public int blocked;
	public long setupTime;
	public String localName;
	public String roleName;
	public String centreName;
	public String centreLogo;

	private UserAccount(final JSONObject obj) {
		final JSONObject local = JsonHelper.getJsonObjectOrNull(obj, "local");
		if (local != null) {
			localId = JsonHelper.getInt(local, "id");
			localName = JsonHelper.getString(local, "name");
		} else {
			localId = JsonHelper.getInt(obj, "localid");
			localName = JsonHelper.getString(obj, "localname");
		}

		final JSONObject role = JsonHelper.getJsonObjectOrNull(obj, "role");
		if (role != null) {
			roleId = JsonHelper.getInt(role, "id");
			roleName = JsonHelper.getString(role, "name");
		} else {
			roleId = JsonHelper.getInt(obj, "roleid");
			roleName = JsonHelper.getString(obj, "rolename");
		}

		final JSONObject centre = JsonHelper.getJsonObjectOrNull(obj, "centre");
		if (centre != null) {
			centreId = JsonHelper.getInt(centre, "id");
			centreName = JsonHelper.getString(centre, "name");
			// In the nested layout the logo key is "logo", with "centre_logo" read when it is
			// absent.
			if (centre.has("logo")) {
				centreLogo = JsonHelper.getString(centre, "logo");
			} else {
				centreLogo = JsonHelper.getString(centre, "centre_logo");
			}
		} else {
			centreId = JsonHelper.getInt(obj, "centreid");
			centreName = JsonHelper.getString(obj, "centrename");
			centreLogo = JsonHelper.getString(obj, "centre_logo");
		}

		JSONObject security = JsonHelper.getJsonObjectOrNull(obj, "security");
		// Without a "security" object, the status flags are read from the top level.
		if (security == null) security = obj;

		emailVerified = JsonHelper.getInt(security, "email_verified");
		approved = JsonHelper.getInt(security, "approved");
		approvedStatus = JsonHelper.getInt(security, "approved2");
		blocked = JsonHelper.getInt(security, "blocked");
		setupTime = JsonHelper.getInt(security, "setuptime");

		JSONObject info = JsonHelper.getJsonObjectOrNull(obj, "info");
		if (info == null) info = obj;

		JsonHelper.getInt(info, "marketing");
	}

	@NonNull
	public static UserAccount fromJson(@NonNull final JSONObject obj) {
		return new UserAccount(obj);
	}

	/**
	 * Entries that are not objects throw and are reported, and entries that fail isValid are
	 * skipped, so the list may be shorter than the array but is never null.
	 */
	@NonNull
	public static ArrayList<UserAccount> fromJsonArray(@Nullable final JSONArray array) {
		final ArrayList<UserAccount> accounts = new ArrayList<>();

		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); ++i) {
				try {
					final UserAccount account = fromJson(array.getJSONObject(i));
					if (account.isValid()) {
						accounts.add(account);
					}
				} catch (Exception e) {
					MallcommApplication.reportException(e);
				}
			}
		}

		return accounts;
	}

	@NonNull
	public String toToken() {

		// For example, localId 5, roleId 2, emailVerified 1, approved 1, approvedStatus 0 and
		// blocked 0 give "{5,2,1,1,0,0}", which is then encoded as UTF-8 and as Base64 on a single
		// line with no wrapping.
		final String code = "{"
			+ localId
			+ ","
			+ roleId
			+ ","
			+ emailVerified
			+ ","
			+ approved
			+ ","
			+ approvedStatus
			+ ","
			+ blocked + "}";

		try {
			return Base64.encodeToString(code.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "UnsupportedEncodingException";
		}
	}

	@NonNull
	public String describe() {
		return localName + "\n" + centreName + "\n" + roleName;
	}

	@NonNull
	public String describeShort() {
		return localName + "\n" + centreName + " \u2022 " + roleName;
	}

	/**
	 * Needs positive local, role and centre ids and a blocked value of exactly 0.
	 */
	public boolean isValid() {
		return localId > 0
			&& roleId > 0
			&& centreId > 0
			&& blocked == 0;
	}
}
