/*
 * Covers the Settings screen and the storage screen it opens. The first test reads account rows,
 * toggles badges, unlocks developer mode with ten taps on the device id row and launches the
 * developer screen. The second puts one file in each of two cache folders, opens storage
 * management, clears only the documents category and checks that the icons file survives.
 * DeveloperMode is shared across tests, so the After method switches it off.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.Badging.BadgeSettings;
import com.fenvaza.mallcomm.Helpers.CacheDirs;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.LoginActivity.DevModeActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.storage.management.StorageManagement;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends MoreTabTest {

    @After
    public void lockDevMode() {
        if (DeveloperMode.getInstance().isEnabled()) DeveloperMode.getInstance().disable();
    }

    private String row(int id) {
        // Each setting row holds its value in a child valueTextView, so the row is found by id
        // first and the value inside it.
        return ((TextView) main.findViewById(id).findViewById(R.id.valueTextView)).getText().toString();
    }

    @Test
    public void settingsShowTheAccountAndUnlockDeveloperMode() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("Settings");
        waitFor(() -> main.findViewById(R.id.deviceId) != null);
        assertEquals("4.1.24a", row(R.id.release));
        assertEquals("1", row(R.id.roleId));
        // The shown device id must equal the id the server gave its first registered device.
        assertEquals(String.valueOf(server.data().getJSONArray("devices").getJSONObject(0).getInt("id")), row(R.id.deviceId));

        CheckBox badges = main.findViewById(R.id.badgesSwitcher);
        // Comparing with the previous state makes the check hold whichever way badges start.
        boolean before = BadgeSettings.isEnabled(main);
        badges.performClick();
        assertEquals(!before, BadgeSettings.isEnabled(main));

        // The developer block stays hidden until ten taps on the device id row unlock developer
        // mode.
        assertEquals(View.GONE, main.findViewById(R.id.devModePart).getVisibility());
        for (int i = 0; i < 10; i++) main.findViewById(R.id.deviceId).performClick();
        assertTrue(DeveloperMode.getInstance().isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.devModePart).getVisibility());
        main.findViewById(R.id.button_launch).performClick();
        // The developer screen is started through the application, so the application's started
        // activities are checked.
        assertEquals(DevModeActivity.class.getName(), Shadows.shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageScreenClearsOnlyTheChosenCaches() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        File documents = CacheDirs.documentsDir(main), icons = CacheDirs.iconsDir(main);
        documents.mkdirs();
        icons.mkdirs();
        // 2048 bytes should be summarised as "2 KB"; the 100-byte icon only needs to survive the
        // clearing.
        new FileOutputStream(new File(documents, "rules.pdf")).write(new byte[2048]);
        new FileOutputStream(new File(icons, "home.png")).write(new byte[100]);
        click("Settings");
        waitFor(() -> main.findViewById(R.id.data_storage_usage_button) != null);
        main.findViewById(R.id.data_storage_usage_button).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // The storage screen is built from the intent that Settings started, so it receives
        // whatever that intent carries.
        StorageManagement storage = Robolectric.buildActivity(StorageManagement.class, next).setup().get();
        waitFor(() -> "1 Items".equals(((TextView) storage.findViewById(R.id.storage_documents_summary)).getText().toString()));
        assertEquals("2 KB", ((TextView) storage.findViewById(R.id.storage_documents_details)).getText().toString());
        // Clear stays disabled until at least one category is ticked.
        assertFalse(storage.findViewById(R.id.clear_directories).isEnabled());

        ((CheckBox) storage.findViewById(R.id.storage_documents_check)).performClick();
        waitFor(() -> storage.findViewById(R.id.clear_directories).isEnabled());
        storage.findViewById(R.id.clear_directories).performClick();
        waitFor(() -> "0 Items".equals(((TextView) storage.findViewById(R.id.storage_documents_summary)).getText().toString()));
        // list() returning an empty array means the documents folder still exists but holds no
        // files.
        assertEquals(0, documents.list().length);
        assertTrue(new File(icons, "home.png").exists());
        // Clearing also resets the documents tick.
        assertFalse(((CheckBox) storage.findViewById(R.id.storage_documents_check)).isChecked());
    }
}
