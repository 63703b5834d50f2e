package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.profile.MyProfileFragment;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

public class MoreMenuTest extends MoreTabTest {

    @Test
    public void moreTabShowsProfileHeaderAndServerMenu() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        assertNotNull(find("Anna Baker"));
        assertNotNull(find("My profile"));
        assertNotNull(find("Settings"));
        assertNull(find("Security"));
        tap(find("Centre information"));
        assertNotNull(find("Security"));
        assertNotNull(find("Centre blog"));
    }

    @Test
    public void choosingAnotherStoreSwitchesTheAccount() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        tap(find("Anna Baker"));
        click("Book Nook\nRiverside Centre \u2022 Staff");
        waitFor(() -> server.last("analytics/devices") != null);
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", 0).getInt("localid", 0) == 12);
        assertEquals("12", server.last("profiles/set_primary").get("localid"));
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
    }
}
