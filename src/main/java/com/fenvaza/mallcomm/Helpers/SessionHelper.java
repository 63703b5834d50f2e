/*
 * Runs a full session reset in a fixed order: logout, removal of the preference entries tied to
 * the server, dropping of the ProfileHelper singleton, and a restart of the app.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;

import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MallcommApplication;

/**
 * Ends the current session, as when the API server changes: the user is logged out, the
 * session's ids are dropped and the app starts anew on the login side.
 */
public class SessionHelper {

    public static void resetSession() {
        LogoutActivity.logout();

        // The device id and the centre's data belong to the previous server.
        MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .remove("deviceid").remove("centre_data").commit();

        // Dropped after logout and before the restart, so the next getInstance rebuilds the
        // session from what the stores hold then, instead of keeping the old accounts in memory.
        ProfileHelper.reset();
        // The removals above were committed synchronously, so they are on disk before the restart.
        MallcommApplication.restartApp();
    }
}
