/*
 * Sends a set of profile edits to the profiles/set endpoint in the background and reports the
 * result to the caller. Only if the server reports success are the edits copied into the local
 * ProfileHelper. Changes are indexed by field, so each field adds its own query parameters, and a
 * password pair is always included, taken either from the change or from the stored profile. The
 * activity is held weakly and used only to build the URL; if it is gone, no request is made and
 * the callback gets null.
 */
package com.fenvaza.mallcomm.profile2;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.UserProfile;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.profile.ProfileChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileUpdateTask extends AsyncTask<String, Integer, ApiResult> {
    private WeakReference<Activity> activityRef;
    private ProfileCallback listener;
    private HashMap<ProfileField, ProfileChange> changes;

    public ProfileUpdateTask(Activity activity, ArrayList<ProfileChange> changes, ProfileCallback listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;

        // Keyed by field type, so if the list holds two changes for one field, the later one wins.
        this.changes = new HashMap<>();
        for (ProfileChange change : changes)
            this.changes.put(change.fieldType, change);
    }

    public static void updatePassword(Activity activity, String oldPassword, String newPassword, ProfileCallback listener) {
        ArrayList<ProfileChange> changes = new ArrayList<>();
        changes.add(new ProfileChange(oldPassword, newPassword, ProfileField.PASSWORD));
        updateProfile(activity, changes, listener);
    }

    public static void updateProfile(Activity activity, ArrayList<ProfileChange> changes, ProfileCallback listener) {
        ProfileUpdateTask task = new ProfileUpdateTask(activity, changes, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected ApiResult doInBackground(String... params) {
        ApiResult result = null;
        try {
            ArrayList<String> parameters = new ArrayList<>();

            // Digests of a password go with every update: the old and new values when the password
            // changes, otherwise the stored current password. For example, changing only the phone
            // sends password, password_sha and phone.
            if (changes.containsKey(ProfileField.PASSWORD)) {
                ProfileChange change = changes.get(ProfileField.PASSWORD);
                parameters.add("old_password=" + AppHelper.md5(change.oldValue));
                parameters.add("old_password_sha=" + AppHelper.sha256Base64(change.oldValue));
                parameters.add("password=" + AppHelper.md5(change.newValue));
                parameters.add("password_sha=" + AppHelper.sha256Base64(change.newValue));
            } else {
                UserProfile profile = ProfileHelper.getInstance().profile;
                parameters.add("password=" + AppHelper.md5(profile.password));
                parameters.add("password_sha=" + AppHelper.sha256Base64(profile.password));
            }
            if (changes.containsKey(ProfileField.FIRSTNAME))
                parameters.add("firstname=" + changes.get(ProfileField.FIRSTNAME).newValue);
            if (changes.containsKey(ProfileField.LASTNAME))
                parameters.add("lastname=" + changes.get(ProfileField.LASTNAME).newValue);
            if (changes.containsKey(ProfileField.EMAIL)) {
                ProfileChange change = changes.get(ProfileField.EMAIL);
                // An email change sends the previous address as old_email alongside the new one.
                parameters.add("old_email=" + change.oldValue);
                parameters.add("email=" + change.newValue);
            }
            if (changes.containsKey(ProfileField.PHONE))
                parameters.add("phone=" + changes.get(ProfileField.PHONE).newValue);
            if (changes.containsKey(ProfileField.SECURITYPHONE))
                parameters.add("security_phone=" + changes.get(ProfileField.SECURITYPHONE).newValue);

            String[] parameterArray = new String[parameters.size()];
            parameterArray = parameters.toArray(parameterArray);

            // If the activity has been collected, the request is skipped and null is returned,
            // which onPostExecute treats as a failure.
            Activity parentActivity = activityRef.get();
            if (parentActivity != null) {
                AppHelper helper = new AppHelper(parentActivity);
                String url = helper.buildDefaultUrl("profiles/set", parameterArray);

                result = JsonHelper.fetchResult(url, false);
            }
        } catch (Exception ex) {
            // Any error is logged and the task returns null.
            AppHelper.logException(ex, Thread.currentThread().getStackTrace()[2]);
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    /**
     * Applies every change to ProfileHelper; the password case stores the new value as the caller
     * gave it, not its digests.
     */
    public void saveLocally() {
        ProfileHelper helper = ProfileHelper.getInstance();

        for (ProfileChange change : changes.values()) {
            switch (change.fieldType) {
                case FIRSTNAME:
                    helper.setFirstName(change.newValue);
                    break;
                case LASTNAME:
                    helper.setLastName(change.newValue);
                    break;
                case PHONE:
                    helper.setPhone(change.newValue);
                    break;
                case SECURITYPHONE:
                    helper.setSecurityPhone(change.newValue);
                    break;
                case EMAIL:
                    helper.setEmail(change.newValue);
                    break;
                case PASSWORD:
                    helper.setPassword(change.newValue);
                    break;
            }
        }
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        try {
            // Local data changes only after a successful response, so a failed or skipped update
            // leaves the stored profile as it was.
            if (result != null && result.isSuccess()) {
                saveLocally();
            }
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        }

        // The callback runs even for a null result or a failed local save, so callers must handle
        // null.
        if (listener != null)
            listener.onComplete(result);
    }

    public interface ProfileCallback {
        void onComplete(ApiResult result);
    }

    public enum ProfileField {FIRSTNAME, LASTNAME, PHONE, EMAIL, PASSWORD, SECURITYPHONE}
}
