/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
 * served here. Only the members the app calls: reports go to the device log instead of the
 * Crashlytics service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Records a non-fatal exception. */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    /** Adds a line to the log sent with the next report. */
    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
