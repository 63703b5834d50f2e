package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Helpers.AppEnvironment.EnvironmentHolder;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.stubs.ApiServer;

import org.junit.Test;

/** Issue 3: the core rules the jobs rest on. */
public class CoreRulesTest extends AppTest {

    @Test
    public void developerModeUrlsWinOverTheServerSetting() throws Exception {
        ApiServer other = ApiServer.start();
        try {
            DeveloperMode.getInstance().setUrls(other.getBaseUrl(), "https://plugins.example/p");
            DeveloperMode.getInstance().enable();
            assertEquals("https://plugins.example/p", EnvironmentHolder.UK.getPluginsUrl());
            loginAs("anna@coffeecorner.example", "Riverside#2024");
            assertNotNull(other.last("profiles/authenticate"));
            assertNull(server.last("profiles/authenticate"));
        } finally {
            DeveloperMode.getInstance().disable();
            other.stop();
        }
    }

    /** saveLogin stores the active account's approval flags (UserAccount's approved2 too). */
    @Test
    public void loginStoresTheAccountsApprovalFlags() throws Exception {
        server.data().getJSONArray("profiles").getJSONObject(1).getJSONArray("accounts").getJSONObject(0).put("approved2", 1);
        loginAs("tom@booknook.example", "Bookshelf#77");
        SharedPreferences prefs = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0);
        assertEquals(0, prefs.getInt("approved", -1));
        assertEquals(1, prefs.getInt("approved2", -1));
    }
}
