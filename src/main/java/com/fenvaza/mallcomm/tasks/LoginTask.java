package com.fenvaza.mallcomm.tasks;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task shows a login progress message, processes the login response in the
 * background and then shows the main screen or the login screen.
 */

public class LoginTask extends AsyncTask<String, Void, Boolean /* success */> {

    public interface LoginCallback {
        void onLoggedIn();
    };

    private JSONObject response;
    private LoginCallback callback;

    /**
     * Only the "results" object of the login response is used.
     */
    LoginTask(JSONObject response, LoginCallback callback) {
        this.response = response;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        Logger.debug("STARTING", "Start login");
        Logger.debug("LoginTask", "start");

        // get the stored profile
        Boolean result = null;
        try {
            ProfileStore profileStore = ProfileStore.getInstance();
            if (response.has("results")) {

                AppHelper helper = new AppHelper();
                // The stored email and password are saved together with the results. The boolean
                // returned here chooses the main screen or the login screen.
                result = helper.saveLogin(profileStore.getEmail(), profileStore.getPassword(),response.getJSONObject("results"));

            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean loggedIn) {

        Logger.debug("STARTING", "End login");
        Logger.debug("LoginTask", "loggedIn: " + loggedIn);

        // null is returned if the response could not be processed
        if (loggedIn != null) {

            MainActivity current = MainActivity.getInstance();
            // With no current MainActivity nothing is shown and the callback is not called.
            if (current != null) {

                if (loggedIn.booleanValue()) {
                    // The callback runs only after a successful login, once the main screen is
                    // shown.
                    current.showMainScreen();

                    // if we have a callback listener
                    if (callback != null) callback.onLoggedIn();
                }
                else {
                    current.showLoginScreen();
                }
            }
        }
        // else leave the screen in its current state
    }

    @Override
    protected void onPreExecute() {

        // show login progress message
        BaseActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.updateProgressMessage(MallcommApplication.getStringResource(R.string.title_activity_login));
        }
    }
}
