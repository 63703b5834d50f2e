package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.gridlayout.widget.GridLayout;

import com.fenvaza.mallcomm.content.ContentTestBase;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.oneview.R;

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
        server.data().getJSONArray("content").getJSONObject(0).put("title", "Car park reopened").put("modifieddate", "2099-01-01 00:00:00");
        FeedFragment feed = shown(FeedFragment.class);
        server.requests.clear();
        feed.onShortRefresh();
        waitFor(() -> server.last("content/get") != null && !feed.isRefreshing());
        ((SearchView) feed.getView().findViewById(R.id.searchView)).setQuery("reopened", false);
        waitFor(() -> rows(list).equals(Arrays.asList("Car park reopened")));
    }

    /** A dashboard tile whose action names its category as "categoryid" opens that category. */
    @Test
    public void aDashboardTileOpensTheCategoryOfItsAction() throws Exception {
        server.data().getJSONObject("app_config").getJSONObject("dashboard").getJSONArray("results").getJSONObject(1)
                .put("action", new JSONObject().put("type", "PICKED").put("categoryid", 22));
        startMain();
        main.openScreen("dashboard_plus");
        waitFor(() -> main.findViewById(R.id.gridLayout) != null && ((GridLayout) main.findViewById(R.id.gridLayout)).getChildCount() == 3);
        ((GridLayout) main.findViewById(R.id.gridLayout)).getChildAt(1).performClick();
        assertEquals("PICKED/category/22", shown(FeedFragment.class).getScreenName());
    }
}
