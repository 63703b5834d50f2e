package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONObject;

/**
 * The update prompt read from the remote config value under
 * firebase_remote_config_prompt_update_key. The value is either the latest version code as text,
 * or a JSON object {"version_code": N, "title": ..., "message": ...}. A prompt shows only when that
 * version code is above the installed one (AppUpdateHelper.getVersionCode); its button opens the
 * store.
 */
public class AppVersionInfo {

    final int versionCode;
    final String title;
    final String message;

    AppVersionInfo(int versionCode, String title, String message) {
        this.versionCode = versionCode;
        this.title = title;
        this.message = message;
    }

    /**
     * An empty or unreadable value gives version code 0, which never prompts.
     */
    public static AppVersionInfo parse(String remoteValue) {
        String value = remoteValue == null ? "" : remoteValue.trim();
        try {
            if (value.startsWith("{")) {
                JSONObject json = new JSONObject(value);
                return new AppVersionInfo(json.optInt("version_code", 0),
                        json.has("title") ? json.getString("title") : null,
                        json.has("message") ? json.getString("message") : null);
            } else if (value.length() > 0) {
                return new AppVersionInfo(Integer.parseInt(value), null, null);
            }
        } catch (Exception ex) {
            Logger.warning("AppVersionInfo", "unreadable update value: " + value);
        }
        return new AppVersionInfo(0, null, null);
    }

    public boolean isNewerThanInstalled() {
        return versionCode > AppUpdateHelper.getVersionCode();
    }

    /**
     * A dialog needs a running activity, so any other context shows nothing.
     */
    public void showPrompt(Context context) {
        if (!isNewerThanInstalled() || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getString(R.string.update_prompt_title))
                .setMessage(message != null ? message : context.getString(R.string.update_prompt_message))
                .setCancelable(true)
                .setPositiveButton(R.string.update_prompt_update, (dialog, which) -> AppUpdateHelper.openStore())
                .setNegativeButton(R.string.update_prompt_later, null)
                .show();
    }
}
