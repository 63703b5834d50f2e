package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.Helpers.AppEnvironment.EnvironmentHolder;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.SubdashboardFragment;
import com.fenvaza.mallcomm.fragments.WebViewFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 3: the core rules the jobs rest on. */
public class CoreRulesTest extends AppTest {

    /** Where a category of that type opens: the fragment class, or the started intent. */
    private Object open(MainActivity main, String type) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Object[] shown = new Object[1];
        NavigationTarget target = new NavigationTarget(0) {
            @Override public void attachTo(MallcommFragment fragment) { shown[0] = fragment.getClass(); }
        };
        AppHelper.openCategory(main, null, Category.fromJson(new JSONObject().put("id", 90).put("name", "C")
                .put("type", type).put("url", "https://example.org/c").put("permission_to_view", 1)), target);
        if (shown[0] != null) return shown[0];
        Intent started = shadowOf(main).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
    }

    @Test
    public void segueTypeOrderDecidesWhereACategoryOpens() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        shadowOf(MallcommApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(SubdashboardFragment.class, open(main, "segue_sub"));
        for (String feed : new String[]{"segue2", "segue_web_list", "segue_plugin_event_list", "segue_offers", "segue_calendar_list"})
            assertEquals(feed, FeedFragment.class, open(main, feed));
        assertEquals(RssFeedFragment.class, open(main, "segue_rss"));
        assertEquals(WebViewFragment.class, open(main, "segue_web"));
        assertEquals(Intent.ACTION_VIEW, open(main, "segue_browser"));
        assertEquals(WebViewActivity.class.getName(), open(main, "segue_plugin"));
        assertEquals(ScanningActivity.class.getName(), open(main, "segue_qr"));
        assertEquals(Intent.ACTION_VIEW, open(main, "segue_external_link"));
    }

    @Test
    public void developerModeUrlsWinOverTheServerSetting() throws Exception {
        for (EnvironmentHolder env : EnvironmentHolder.values()) assertEquals(server.getBaseUrl(), env.getApiUrl());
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
        assertEquals(server.getBaseUrl(), EnvironmentHolder.UK.getApiUrl());
    }

    /** The values saveLogin stores are the ones read back (DeviceInfo's fields, UserAccount's approved2). */
    @Test
    public void loginStoresTheProfileAsItIsReadBack() throws Exception {
        server.data().getJSONArray("profiles").getJSONObject(1).getJSONArray("accounts").getJSONObject(0).put("approved2", 1);
        loginAs("tom@booknook.example", "Bookshelf#77");
        ProfileStore store = ProfileStore.getInstance();
        assertEquals(102, store.getProfileId());
        assertEquals("tom@booknook.example", store.getEmail());
        assertEquals("Bookshelf#77", store.getPassword());
        ProfileHelper session = ProfileHelper.getInstance();
        assertEquals(102, session.profile.id);
        assertEquals("Bookshelf#77", session.profile.deviceName);
        assertEquals("tom@booknook.example", session.profile.osVersion);
        assertEquals("Tom Reed", session.getFullName());
        assertEquals("07700 900456", session.profile.appId);
        assertTrue(session.isLoggedIn());
        assertEquals(12, session.getActiveAccount().localId);
        SharedPreferences prefs = MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0);
        assertEquals(0, prefs.getInt("approved", -1));
        assertEquals(1, prefs.getInt("approved2", -1));
    }
}
