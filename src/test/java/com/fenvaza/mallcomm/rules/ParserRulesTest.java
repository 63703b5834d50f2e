/*
 * Verifies how the bottom-bar and more-menu configs are parsed from app_config. The helpers write
 * an item list and a timestamp into the server's section before login, so the manager tasks read
 * the edited data. Each manager's createTask(null).await() yields the parsed config, which is
 * checked for dropped entries, order, default titles and theme colours. The bottom-bar test also
 * writes a cached config to JsonFileCache and checks which timestamp the next request sends.
 */
package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.api.managers.BottomBarViewManager;
import com.fenvaza.mallcomm.api.managers.MoreMenuManager;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.data.model.menu.BottomBarConfig;
import com.fenvaza.mallcomm.data.model.menu.ThemeDefaults;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 4: the parser rules the bottom bar and more menu rest on. */
public class ParserRulesTest extends AppTest {

    /**
     * Builds a menu entry with only a type and a title.
     */
    private static JSONObject item(String type, String title) throws Exception {
        return new JSONObject().put("type", type).put("title", title);
    }

    private JSONObject config(String name, JSONArray items) throws Exception {
        // Sets the section's timestamp to epoch seconds 1766000000 and replaces its items. The
        // returned results object lets callers add further fields such as theme.
        JSONObject part = server.data().getJSONObject("app_config").getJSONObject(name).put("timestamp", 1766000000);
        return part.getJSONObject("results").put("items", items);
    }

    /** Unknown tab types are dropped, the rest keep their order and default titles; the timestamp (also a UTC date string) is sent back. */
    @Test
    public void bottomBarTabsFromTheServer() throws Exception {
        // The weather entry has an unknown type and is expected to be dropped. The favourites
        // entry has no title, so its ApiPath default title is expected.
        config("bottom_bar", new JSONArray().put(item("HOME", "Start")).put(item("weather", "Weather"))
                .put(new JSONObject().put("type", "favourites")).put(item("MORE_MENU", "More")));
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        BottomBarViewManager bar = BottomBarViewManager.getInstance();
        // reset discards what the login already loaded, so the next task parses the edited config.
        bar.reset();
        BottomBarConfig menu = (BottomBarConfig) bar.createTask(null).await().getData();
        assertEquals(3, menu.size());
        assertEquals(ApiPath.HOME, menu.get(0).definition.apiPath);
        assertEquals("Start", menu.get(0).getInfo().getTitle());
        assertEquals(ApiPath.FAVOURITES, menu.get(1).definition.apiPath);
        assertEquals(ApiPath.FAVOURITES.getTitle(), menu.get(1).getInfo().getTitle());
        // Three entries out of four show that only weather was removed; the MORE_MENU entry is
        // expected to report type 2.
        assertEquals(2, menu.get(2).getType());

        // The cached copy carries its timestamp as a date string, not epoch seconds, yet the
        // request below must send it as the number 1765000000.
        JSONObject cached = new JSONObject().put("code", "200").put("results", new JSONObject()
                .put("timestamp", "2025-12-06 05:46:40").put("items", new JSONArray().put(item("HOME", "Home"))));
        // Written under the current profile key so the manager finds it for this login.
        JsonFileCache.writeJson(JsonFileCache.JsonCacheFile.BOTTOM_BAR_CONFIG, cached, ProfileHelper.getInstance().getProfileKey());
        bar.reset();
        bar.createTask(null).await();
        assertEquals("1765000000", server.last("app_config/bottom_bar/get").get("timestamp"));
    }

    /** Entries of unknown screens without children are dropped (at every level); missing colours get the defaults. */
    @Test
    public void moreMenuIsNormalized() throws Exception {
        // The group is kept because it has children. Its unknown weather child is dropped, while
        // its PICKED child keeps category_id 23.
        config("more_menu", new JSONArray().put(item("MY_PROFILE", "Me")).put(item("weather", "Weather"))
                .put(item("group", "Centre").put("children", new JSONArray().put(item("PICKED", "Security").put("category_id", 23))
                        .put(item("weather", "Weather")))))
                .put("theme", new JSONObject().put("header_colour", "#1565C0"));
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MoreMenuConfig menu = (MoreMenuConfig) MoreMenuManager.getInstance().createTask(null).await().getData();
        // Of the three top-level entries, MY_PROFILE and the group remain.
        assertEquals(2, menu.items.size());
        assertEquals(ApiPath.MY_PROFILE, menu.items.get(0).definition.apiPath);
        assertEquals(1, menu.items.get(1).children.size());
        assertEquals(23, menu.items.get(1).children.get(0).getInfo().categoryId);
        assertEquals(0xFF1565C0, menu.theme.headerColor);
        // Only header_colour is given: the accent colour is expected to copy it, and the other
        // colours fall back to ThemeDefaults.
        assertEquals(0xFF1565C0, menu.theme.accentColor);
        assertEquals(ThemeDefaults.nameColor, menu.theme.nameColor);
        assertEquals(ThemeDefaults.itemBackground, menu.theme.itemBackground);
    }
}
