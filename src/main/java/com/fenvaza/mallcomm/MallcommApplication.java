/*
 * Holds the one running Application in a static field, so that code without a Context can reach
 * it. Resource lookups, error reporting, state checks and actions all go through that field. State
 * checks hand off to ProfileStore, ProfileHelper and BadgeSettings. Every static member except
 * isReady dereferences the field, so each must be called after onCreate has run. isReady instead
 * answers false before then.
 */
package com.fenvaza.mallcomm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.fenvaza.mallcomm.Badging.BadgeSettings;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's Application. Its static members give the app context, resource lookups and
 * non-fatal error reporting (to the log and Crashlytics) to code that holds no Context.
 */
public class MallcommApplication extends Application {

    /**
     * Null until the system calls onCreate, then set once and never cleared for the life of the
     * process.
     */
    private static MallcommApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored after super.onCreate, so the static helpers see a fully created Application.
        instance = this;
    }

    public static MallcommApplication getInstance() {
        return instance;
    }

    // region Context

    public static Context getAppContext() {
        // The Application itself is the context; it lives as long as the process, so keeping it
        // static holds no activity alive.
        return instance;
    }

    // endregion

    // region Resources

    public static String getStringResource(int resId) {
        return instance.getString(resId);
    }

    public static int getIntegerResource(int resId) {
        return instance.getResources().getInteger(resId);
    }

    public static boolean getBooleanResource(int resId) {
        return instance.getResources().getBoolean(resId);
    }

    public static int getColorResource(int resId) {
        // ContextCompat chooses the right call for the API level, and colours resolve against the
        // application's theme, not an activity's.
        return ContextCompat.getColor(instance, resId);
    }

    public static Drawable getDrawableResource(int resId) {
        return ContextCompat.getDrawable(instance, resId);
    }

    // endregion

    // region Error reporting

    /** Reports a non-fatal exception or error: to the log and to Crashlytics. */
    public static void reportException(Throwable throwable) {
        // The log gets the whole stack trace as one string, while Crashlytics gets the Throwable
        // itself, recorded as a non-fatal.
        Logger.error("MallcommApplication", android.util.Log.getStackTraceString(throwable));
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /** Reports a problem that has no exception, as a non-fatal with the tag and message. */
    public static void reportIssue(String tag, String message) {
        // The new Exception carries the stack of this call, so the report shows where reportIssue
        // was called from.
        reportException(new Exception(tag + ": " + message));
    }

    /** Adds a line to the log and to the Crashlytics log sent with the next report. */
    public static void logMessage(String tag, String message) {
        Logger.info(tag, message);
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
    }

    // endregion

    // region State

    public static boolean isLoggedIn() {
        return ProfileStore.getInstance().isLoggedIn();
    }

    public static boolean hasActiveAccount() {
        return ProfileHelper.getInstance().getActiveAccount() != null;
    }

    /** Background sync needs a logged-in user with an active account. */
    public static boolean canSync() {
        // Both must hold; a user who is logged in but has no active account gives false.
        return isLoggedIn() && hasActiveAccount();
    }

    /** The app is started and has a logged-in user with an active account. */
    public static boolean isReady() {
        // The null check short-circuits to false before onCreate has run, so canSync is never
        // reached then.
        return instance != null && canSync();
    }

    public static boolean isBadgingEnabled() {
        return BadgeSettings.isEnabled(instance);
    }

    /** The centre logo comes from the centre config, which exists once the app is ready. */
    public static boolean shouldShowLogo() {
        return isReady();
    }

    // endregion

    // region Actions

    /** Opens the system settings screen of this app. */
    public static void openAppSettings() {
        // A "package:" URI with this app's name picks this app's details page in the system
        // settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", instance.getPackageName(), null));
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    /** Starts the app anew from its launcher activity, clearing the current task. */
    public static void restartApp() {
        // The package manager returns null when the package declares no launcher entry;
        // MainActivity is then started directly.
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        if (intent == null) {
            intent = new Intent(instance, MainActivity.class);
        }
        // CLEAR_TASK together with NEW_TASK finishes every activity in the app's task first, so
        // Back cannot return to the old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        instance.startActivity(intent);
    }

    // endregion
}
