/*
 * Exercises content-screen behaviour through the ContentTestBase helpers, each test driving the
 * app or a static helper and then checking a visible result. The first two tests start the main
 * activity and edit server.data(), so each edit must come before the refresh or screen build that
 * reads it. The row test builds a StreamItem straight from JSON without any screen. The icon test
 * counts the file requests the server recorded.
 */
package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.gridlayout.widget.GridLayout;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.content.ContentTestBase;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.IconLoadTask;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** Issue 6: the slips of the content screens, each test failing without its mend. */
public class ContentSlipsTest extends ContentTestBase {

    /** A refreshed item already listed under Earlier is updated there: a search finds its new title. */
    @Test
    public void aRefreshedItemIsUpdatedInPlace() throws Exception {
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        // The new title and a later modifieddate are set together after the list has loaded, so
        // the refreshed copy differs from the one already listed.
        server.data().getJSONArray("content").getJSONObject(0).put("title", "Car park reopened").put("modifieddate", "2099-01-01 00:00:00");
        FeedFragment feed = shown(FeedFragment.class);
        // Clearing the request log means server.last("content/get") can only match the refresh's
        // own request, not the initial load.
        server.requests.clear();
        feed.onShortRefresh();
        waitFor(() -> server.last("content/get") != null && !feed.isRefreshing());
        ((SearchView) feed.getView().findViewById(R.id.searchView)).setQuery("reopened", false);
        waitFor(() -> rows(list).equals(Arrays.asList("Car park reopened")));
    }

    /** A dashboard tile whose action names its category as "categoryid" opens that category. */
    @Test
    public void aDashboardTileOpensTheCategoryOfItsAction() throws Exception {
        // The tile is edited before startMain so the dashboard is built from the changed config;
        // index 1 is the second tile, which is the one clicked below.
        server.data().getJSONObject("app_config").getJSONObject("dashboard").getJSONArray("results").getJSONObject(1)
                .put("action", new JSONObject().put("type", "PICKED").put("categoryid", 22));
        startMain();
        main.openScreen("dashboard_plus");
        waitFor(() -> main.findViewById(R.id.gridLayout) != null && ((GridLayout) main.findViewById(R.id.gridLayout)).getChildCount() == 3);
        ((GridLayout) main.findViewById(R.id.gridLayout)).getChildAt(1).performClick();
        assertEquals("PICKED/category/22", shown(FeedFragment.class).getScreenName());
    }

    /** A row colour written with spaces is read; one with a word in it leaves the row white. */
    @Test
    public void rowColoursWithSpacesOrWords() throws Exception {
        // The parts 200, 220 and 255 are 0xC8, 0xDC and 0xFF, giving the opaque colour 0xFFC8DCFF,
        // so the spaces after the commas must be tolerated.
        assertEquals(0xFFC8DCFF, row("200, 220, 255").getBackgroundColor());
        assertEquals(0xFFFFFFFF, row("200, blue, 255").getBackgroundColor());
    }

    /**
     * Wraps a ContentItem whose only fields are id and rowColour in DBStream and then StreamItem,
     * with the remaining constructor arguments fixed.
     */
    private static StreamItem row(String colour) throws Exception {
        return new StreamItem(new DBStream(ContentItem.fromJson(new JSONObject().put("id", 1).put("rowColour", colour))), false, 0, "", false);
    }

    /** An icon whose download broke off is fetched again on the next load. */
    @Test
    public void aBrokenIconDownloadIsFetchedAgain() throws Exception {
        // The cut=1 query on the media path gives a download that breaks off. The second load must
        // fetch again instead of reusing the first outcome, so exactly two file requests are
        // expected.
        String url = server.getBaseUrl().replace("/app", "/media/map.html?cut=1");
        IconLoadTask.loadBitmap(url);
        IconLoadTask.loadBitmap(url);
        assertEquals(2, server.requests.stream().filter(r -> "file".equals(r.get("path"))).count());
    }
}
