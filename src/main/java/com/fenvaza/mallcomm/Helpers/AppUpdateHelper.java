/*
 * Prompts the user about app updates driven by Firebase Remote Config, and offers static helpers
 * for the installed version code and for opening the store listing. One instance is built in the
 * static initializer, which configures Remote Config with developer mode off. checkForUpdate
 * starts a fetch; on success the fetched values are activated, and the string under the configured
 * key is parsed by AppVersionInfo, whose prompt is then shown. The static helpers work through the
 * MallcommApplication instance, so it must exist before they are called.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

public class AppUpdateHelper {

    private static final AppUpdateHelper instance;
    private static final String updateKey;
    private FirebaseRemoteConfig remoteConfig;

    static {
        // The instance is created before updateKey is assigned, so the constructor must not read
        // updateKey; it is only read later, in showUpdatePrompt and the logging calls.
        instance = new AppUpdateHelper();
        // Loading this class requires MallcommApplication to already serve string resources.
        updateKey = MallcommApplication.getStringResource(R.string.firebase_remote_config_prompt_update_key);
    }

    private AppUpdateHelper() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        remoteConfigSettings.setDeveloperModeEnabled(false);
        remoteConfig.setConfigSettings(remoteConfigSettings.build());
    }

    private void showUpdatePrompt(Context context) {
        AppVersionInfo
                .parse(remoteConfig.getString(updateKey))
                .showPrompt(context);
    }

    public static int getVersionCode() {
        try {
            Context c = MallcommApplication.getInstance();
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            MallcommApplication.reportException(ex);
        }
        // -1 signals that the package could not be found; the exception has already been reported.
        return -1;
    }

    public static AppUpdateHelper getInstance() {
        return instance;
    }

    public static void openStore() {
        final String appPackageName = MallcommApplication.getInstance().getPackageName();
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an Activity. If starting the market: intent
            // throws, the https page below is tried instead.
            MallcommApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception anfe) {
            try {
                MallcommApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ex) {
                // If neither intent can be started, the error is only reported and the method
                // returns normally.
                MallcommApplication.reportException(ex);
            }
        }
    }

    public void checkForUpdate(final Context context) {
        // Fetch the remote config; once it succeeds, activate it and show the update prompt
        remoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            Logger.debug("AppUpdateHelper", "Fetched value: " + remoteConfig.getString(updateKey));
                            showUpdatePrompt(context);
                        }
                    }
                });

        // Runs as soon as the fetch is started, without waiting for it, so it logs whatever value
        // is in effect at that moment.
        Logger.debug("AppUpdateHelper", "Default value: " + remoteConfig.getString(updateKey));
    }
}
