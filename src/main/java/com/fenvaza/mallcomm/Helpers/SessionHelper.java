package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.MallcommApplication;

/**
 * Ends the current session, as when the API server changes: the user is logged out, the
 * session's ids are dropped and the app starts anew on the login side.
 */
public class SessionHelper {
    private static final String[] SESSION_KEYS = {
            "deviceid", "centreid", "localid", "roleid", "accounts", "blocked", "email_verified",
            "approved", "approved2", "setuptime", "centre_data"
    };

    public static void resetSession() {
        ProfileStore.getInstance().setLoggedIn(false);

        SharedPreferences prefs = MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();

        ProfileHelper.reset();
        MallcommApplication.restartApp();
    }
}
