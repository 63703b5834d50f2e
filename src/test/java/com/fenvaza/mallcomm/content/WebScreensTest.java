/*
 * Checks web content in three places: a web category shown as a tab, that tab's back handling and
 * its rebuild from arguments, and a list item whose content is a link. Web pages are not rendered
 * here; each test reads the URL a WebView was asked to load, and controls back handling through
 * ShadowWebView.
 */
package com.fenvaza.mallcomm.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.webkit.WebView;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.ItemActivity.WebItemFragment;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.dashboard.DashboardFragment;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.fragments.WebViewFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

public class WebScreensTest extends ContentTestBase {

    @Test
    public void aWebCategoryOpensItsPageInTheTabAndBackGoesBackInThePageFirst() throws Exception {
        startMain();
        Category map = CategoryManager.getInstance().getCategory(33);
        // Unlike open, this passes the category's name as the second argument.
        AppHelper.openCategory(main, map.name, map, new NavigationTarget());
        WebViewFragment page = shown(WebViewFragment.class);
        ShadowWebView web = Shadows.shadowOf((WebView) page.getView().findViewById(R.id.web_view));
        // The page URL is built from the server base: the trailing "/app" is replaced by
        // "/media/map.html".
        assertEquals(server.getBaseUrl().replaceFirst("/app$", "/media/map.html"), web.getLastLoadedUrl());

        // While the page can go back, back goes back in the page and the same fragment stays
        // shown.
        web.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertSame(page, shown(WebViewFragment.class));
        // Once the page cannot go back, back leaves the web tab for the dashboard.
        web.setCanGoBack(false);
        main.onBackPressed();
        shown(DashboardFragment.class);
    }

    @Test
    public void aWebScreenMadeAgainFromItsArgumentsKeepsItsCategory() throws Exception {
        startMain();
        open(33);
        WebViewFragment page = shown(WebViewFragment.class);
        // A fresh fragment gets only the first one's arguments and is added with no container, so
        // its screen name can come only from those arguments.
        WebViewFragment again = new WebViewFragment();
        again.setArguments(page.getArguments());
        main.getSupportFragmentManager().beginTransaction().add(again, "again").commitNow();
        assertEquals(page.getScreenName(), again.getScreenName());
    }

    @Test
    public void aWebListItemOpensTheLinkOfItsContent() throws Exception {
        startMain();
        open(34);
        // Category 34's one item holds a link; tapping it opens an item screen.
        click(list(FeedFragment.class, 1), "Weekly staff rota");
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        SwipingItemActivity item = Robolectric.buildActivity(SwipingItemActivity.class, next).setup().get();
        waitFor(() -> find(item.getSupportFragmentManager(), WebItemFragment.class) != null);
        WebItemFragment page = find(item.getSupportFragmentManager(), WebItemFragment.class);
        // The item page loads the link from the item's content.
        assertEquals("https://www.example.com/rota", Shadows.shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
