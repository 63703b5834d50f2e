/*
 * Clears the session state from ProfileStore, the UserPrefs file, AccessGate, the managers and the
 * notification tray, then replaces the whole task with the login screen. Callers use start or
 * logout(Context), which only launch this activity. Its onCreate runs the static logout before
 * opening login, so the clearing always comes before the login screen.
 */
package com.fenvaza.mallcomm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.api.managers.ManagerBase;

/**
 * Ends the session and returns to the login screen. It has no screen of its own: it logs out in
 * onCreate, opens login on a cleared task and finishes.
 */
public class LogoutActivity extends BaseActivity {

    /**
     * The UserPrefs keys that AppHelper.saveLogin writes for the active account. The device id and
     * push token stay, they belong to the device.
     */
    private static final String[] SESSION_KEYS = {
            "localid", "centreid", "roleid", "blocked", "email_verified", "approved", "approved2",
            "setuptime", "accounts"
    };

    /**
     * Ends the session without leaving the current screen: the login flag, the account of the
     * session, the access decision, the managers' data and the shown notifications are cleared. A
     * password that is not to be remembered is forgotten.
     */
    public static void logout() {
        Logger.debug("LogoutActivity", "logout");
        ProfileStore store = ProfileStore.getInstance();
        store.setLoggedIn(false);
        if (!store.isRememberLogin()) {
            store.setPassword("");
        }

        Context context = MallcommApplication.getAppContext();
        // Keys are removed one by one, so every other UserPrefs entry survives. commit writes
        // synchronously, so the login screen opened right afterwards already reads the cleared
        // values.
        SharedPreferences.Editor editor = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();

        AccessGate.reset();
        ManagerBase.resetAll();
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Ends the session and opens the login screen over a cleared task.
     */
    public static void logout(Context context) {
        // Nothing is cleared here; the clearing happens when LogoutActivity is created.
        start(context);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // NEW_TASK lets a non-activity context start it; CLEAR_TASK drops every screen of the old
        // session, so back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is cleared before login is opened, so the login screen starts from a
        // logged-out state; no layout is set because this activity finishes at once.
        logout();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
