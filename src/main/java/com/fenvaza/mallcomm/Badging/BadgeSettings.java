/*
 * Reads and stores whether badges are shown, as the "badges" flag in the private "options"
 * preferences. The stored flag counts only when the switcher resource is on; otherwise badges are
 * always enabled.
 */
package com.fenvaza.mallcomm.Badging;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

public class BadgeSettings {
    public static boolean isEnabled(final Context context) {
        if(isSwitcherEnabled()) {
            SharedPreferences preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
            // Defaults to enabled when never set.
            return preferences.getBoolean("badges", true);
        }
        return true;
    }

    public static boolean isSwitcherEnabled() {
        return MallcommApplication.getBooleanResource(R.bool.setting_badges_switcher);
    }

    public static void setEnabled(final Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("badges", enabled);
        // commit writes synchronously, and its result is ignored.
        editor.commit();
    }
}
