/*
 * Builds the settings screen once in onCreateView: read-only info rows, a location permission
 * section that onResume refreshes, buttons for policies, storage usage and system app settings, a
 * badge checkbox, and developer mode controls. Both refresh gestures are disabled. The static
 * clearCache and clearDatabase helpers wipe cached files and database tables without touching the
 * screen.
 */
package com.fenvaza.mallcomm.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.fenvaza.mallcomm.Badging.BadgeSettings;
import com.fenvaza.mallcomm.DataBaseWithORM.DataBaseHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.LoginActivity.DevModeFragment;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyActivity;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.permissions.PermissionType;
import com.fenvaza.mallcomm.storage.management.StorageManagement;

import java.io.File;

public class SettingsFragment extends MallcommFragment {
    /**
     * Made visible by setupPermissionRow when any row in it is shown; that method never hides it
     * again.
     */
    ViewGroup sectionPermissionsView;
    /**
     * Kept so onResume can refresh the location row after onCreateView has inflated it.
     */
    ViewGroup locationPermissionView;

    @Override
    public String getScreenName() {
        return ApiPath.SETTINGS.getPath();
    }

    @Override
    public String getSubtitle() {
        return MallcommApplication.getStringResource(R.string.title_activity_settings);
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the location permission row, as the user might have changed it
        setupPermissionRow(locationPermissionView, PermissionType.LOCATION);
    }

    public void setupPermissionRow(ViewGroup row, PermissionType permission) {
        boolean granted = permission.getChecker().isGranted(getHostActivity());
        // A row shows when its permission is granted; location also shows while denied if some
        // category's type contains "panic" or "ticketing", e.g. a denied permission plus a
        // "ticketing" category shows the row with its switch off.
        boolean visible = granted;

        if (permission == PermissionType.LOCATION) {
            // also shown when there is a panic or ticketing category
            if (!granted &&
                    CategoryManager.getInstance().findCategory(category ->
                            category.type != null &&
                                    (category.type.contains("panic") || category.type.contains("ticketing"))) != null) {
                visible = true;
            }
        }

        if (visible) {
            String title = permission.getTitle();

            TextView titleTextView = row.findViewById(R.id.titleTextView);
            titleTextView.setText(title);

            // The switch only mirrors the granted state: it can't be clicked, and tapping the row
            // shows a toast about how to change permissions instead.
            SwitchCompat permissionSwitch = row.findViewById(R.id.settings_switch);
            permissionSwitch.setEnabled(true);
            permissionSwitch.setClickable(false);
            permissionSwitch.setChecked(granted);

            row.setOnClickListener(v -> Toast.makeText(getContext(), R.string.settings_how_to_change_permissions, Toast.LENGTH_LONG).show());

            row.setVisibility(View.VISIBLE);
            sectionPermissionsView.setVisibility(View.VISIBLE);
        }
        else {
            row.setVisibility(View.GONE);
        }
    }

    public void setupInfoRow(View v, int layoutID, int titleID, String value) {
        LinearLayout layout = v.findViewById(layoutID);

        TextView titleTextView = layout.findViewById(R.id.titleTextView);
        titleTextView.setText(titleID);

        TextView valueTextView = layout.findViewById(R.id.valueTextView);
        valueTextView.setText(value);

        // Only the device ID row reacts to taps: each tap while developer mode is off is
        // registered with DeveloperMode, and once it reports enabled the dev mode buttons are
        // bound again on the fragment's current root view.
        if (layoutID == R.id.deviceId) {
            Logger.debug("DeveloperMode", "set on click listener");
            layout.setOnClickListener(v1 -> {
                DeveloperMode dm = DeveloperMode.getInstance();
                Logger.debug("DeveloperMode", "devMode is enabled: " + dm.isEnabled());
                if (dm.isEnabled() == false) {
                    dm.registerClick();
                }

                if (dm.isEnabled()) {
                    DevModeFragment.bindDevModeButtons(getView());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // The role and device IDs below show 0 when they are not stored.
        SharedPreferences pref = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        // Release, version and build are fixed literals, not read from the installed package.
        setupInfoRow(v, R.id.release, R.string.pref_title_release, "4.1.24a");
        setupInfoRow(v, R.id.appVersion, R.string.pref_title_version, "2.2.2");
        setupInfoRow(v, R.id.appBuild, R.string.pref_title_build, String.valueOf(65));

        // The new AppHelper is not kept; it is only created with the context before the static
        // getAndroidId call reads the ID.
        new AppHelper(getContext());
        setupInfoRow(v, R.id.uid, R.string.pref_title_uid, String.valueOf(AppHelper.getAndroidId()));
        setupInfoRow(v, R.id.roleId, R.string.pref_title_role_id, String.valueOf(pref.getInt("roleid", 0)));
        setupInfoRow(v, R.id.deviceId, R.string.pref_title_device_id, String.valueOf(pref.getInt("deviceid", 0)));

        sectionPermissionsView = v.findViewById(R.id.sectionPermissions);

        // Permissions setup section
        locationPermissionView = v.findViewById(R.id.permissionLocation);
        setupPermissionRow(locationPermissionView, PermissionType.LOCATION);

        Button termsButton = v.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(view -> {
            PolicyActivity.launch(getContext(), PolicyHelper.PolicyType.TermsAndConditions);
        });

        Button privacyPolicyButton = v.findViewById(R.id.privacy_policy_button);

        if (PolicyHelper.isPolicyAvailable(PolicyHelper.PolicyType.PrivacyPolicy)) {
            privacyPolicyButton.setOnClickListener(view -> {
                PolicyActivity.launch(getContext(), PolicyHelper.PolicyType.PrivacyPolicy);
            });
        } else {
            privacyPolicyButton.setVisibility(View.GONE);
        }

        Button dataStorageButton = v.findViewById(R.id.data_storage_usage_button);
        dataStorageButton.setOnClickListener(view -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(new Intent(getActivity(), StorageManagement.class));
            }
        });

        CheckBox enableBadgesSwitcher = v.findViewById(R.id.badgesSwitcher);
        if (BadgeSettings.isSwitcherEnabled()) {
            // The saved state is set before the listener is attached, so filling it in doesn't
            // write it back through BadgeSettings.setEnabled.
            enableBadgesSwitcher.setChecked(BadgeSettings.isEnabled(getContext()));

            enableBadgesSwitcher.setOnCheckedChangeListener((b, checked) -> {
                BadgeSettings.setEnabled(getContext(), checked);
            });
        } else {
            // Without the switcher, the whole options layout is hidden.
            LinearLayout options = v.findViewById(R.id.optionsLayout);
            options.setVisibility(View.GONE);
        }

        View applicationSettingsButton = v.findViewById(R.id.button_app_settings);
        applicationSettingsButton.setOnClickListener(view -> {
            MallcommApplication.openAppSettings();
        });

        // v is passed because getView() still returns null until onCreateView returns; the device
        // ID tap handler later uses getView().
        DevModeFragment.bindDevModeButtons(v);

        return v;
    }

    public static void clearCache() {
        // Only direct entries of the cache directory are deleted, and File.delete fails on
        // non-empty subdirectories; listFiles returns null when the directory can't be listed.
        File[] files = MallcommApplication.getAppContext().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        // Additional cleaning
        JsonFileCache.clearCache();
    }

    public static void clearDatabase() {
        try {
            // Drops every table through the helper's connection source and then closes the helper;
            // any exception is reported rather than thrown, and a failed drop skips the close.
            DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
            dbHelper.dropAllTables(dbHelper.getConnectionSource());

            dbHelper.close();

        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }
}
