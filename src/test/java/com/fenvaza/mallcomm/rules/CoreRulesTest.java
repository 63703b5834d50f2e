/*
 * Checks rules shared by background work: developer-mode URL overrides, the approval flags saved
 * at login, offline category loading, clock-time parsing, bounded random durations and natural
 * string order. Tests that touch the app log in through AppTest's loginAs. They then assert on
 * which server recorded which request, or on what was stored in UserPrefs.
 */
package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.DataBaseWithORM.DBCategoryAccountConnection;
import com.fenvaza.mallcomm.Helpers.AppEnvironment.EnvironmentHolder;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.stubs.ApiServer;
import com.fenvaza.mallcomm.text.StringUtils;
import com.fenvaza.mallcomm.time.ClockTime;
import com.fenvaza.mallcomm.time.Duration;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** Issue 3: the core rules the jobs rest on. */
public class CoreRulesTest extends AppTest {

    @Test
    public void developerModeUrlsWinOverTheServerSetting() throws Exception {
        // A second server lets the test tell which base URL the login used, since only this one
        // may record profiles/authenticate.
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
        // The first account of profile index 1 gets approved2 = 1 while approved stays 0, so the
        // two stored flags can be told apart.
        server.data().getJSONArray("profiles").getJSONObject(1).getJSONArray("accounts").getJSONObject(0).put("approved2", 1);
        loginAs("tom@booknook.example", "Bookshelf#77");
        SharedPreferences prefs = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0);
        // The default of -1 separates a stored 0 from a missing key.
        assertEquals(0, prefs.getInt("approved", -1));
        assertEquals(1, prefs.getInt("approved2", -1));
    }

    /** Offline, with no category tree stored for the account, a category load still reports back. */
    @Test
    public void categoryLoadOfflineWithNothingStoredReportsBack() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // Waiting for the stored connection row makes sure the online load has finished before the
        // server is stopped.
        waitFor(() -> DBCategoryAccountConnection.find(21, 11, 1) != null);
        server.stop();
        // Pointing localid at 99, for which no tree is stored, and clearing the in-memory
        // categories leaves nothing that could answer the load offline.
        MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0).edit().putInt("localid", 99).commit();
        CategoryManager.getInstance().clear();
        // The one-element array is a holder the callback can write into, since a lambda can only
        // capture effectively final locals.
        ApiResult[] got = new ApiResult[1];
        CategoryManager.getInstance().createTask(result -> got[0] = result);
        waitFor(() -> got[0] != null);
        assertTrue(got[0].isNetworkIssue());
    }

    /** The 12 o'clock hour with am or pm, and a random duration kept within plus or minus its maximum. */
    @Test
    public void clockTimesAndRandomDurations() {
        // 12:30pm is 12 × 60 + 30 = 750 minutes after midnight, while 12:30am treats the 12 hour
        // as 0 and gives 30 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(12 * 60 + 30), ClockTime.parse("12:30pm").getMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(30), ClockTime.parse("12:30am").getMillis());
        // A hundred draws give the bound many chances to break; the value may be negative, so its
        // absolute value is compared with one hour.
        for (int i = 0; i < 100; i++) {
            assertTrue(Math.abs(Duration.ofRandom(1, TimeUnit.HOURS).getMillis()) <= TimeUnit.HOURS.toMillis(1));
        }
    }

    /** Numbers written with a leading zero are equal, so the next token decides. */
    @Test
    public void naturalOrderGoesOnPastEqualNumbers() {
        // 01 and 1 compare equal as numbers, so the comparison moves on to b against c and comes
        // out negative.
        assertTrue(StringUtils.naturalOrder.compare("Unit 01 b", "Unit 1 c") < 0);
    }
}
