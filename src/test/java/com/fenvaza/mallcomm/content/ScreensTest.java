/*
 * Checks screens that do not use the plain feed list: an RSS category, a document category, the
 * global search tab and a plugin category that opens a web screen. Each test logs in through
 * startMain, opens the screen, then checks what it shows, the requests the server received and the
 * activities main tried to start.
 */
package com.fenvaza.mallcomm.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.search.SearchFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Map;

public class ScreensTest extends ContentTestBase {

    @Test
    public void rssFeedShowsTheItemsOfTheCategoryUrl() throws Exception {
        startMain();
        // Category 25 lists entries from its feed URL.
        open(25);
        ListView list = list(RssFeedFragment.class, 2);
        assertEquals(Arrays.asList("Winter market opens", "New lifts in the car park"), rows(list));
        // A row's thumbnail is the image URL from its feed entry.
        assertEquals("http://127.0.0.1/media/market.jpg", ((StreamItem) list.getItemAtPosition(0)).getStream().getThumbnail());
    }

    @Test
    public void documentCategoryOpensItsDocument() throws Exception {
        startMain();
        open(32);
        // Tapping the download image fetches the file and then views it.
        shown(DocumentItemFragment.class).getView().findViewById(R.id.download_pdf_image).performClick();
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent view = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("procedures.pdf"));
        // The file request names the document's media path.
        assertEquals("media/procedures.pdf", server.last("file").get("name"));

        // A push that comes meanwhile starts no share of the open document.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("sender@fcm")
                .setData(Map.of("category", "News", "message", "Car park resurfacing", "categoryid", "21", "streamid", "501")).build());
        // The push is expected to post one notification and nothing more.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> Shadows.shadowOf(notifications).getAllNotifications().size() == 1);
        // After a second, all due main-looper work runs, so anything the push scheduled has had
        // its chance to start an activity before the check.
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The view intent was removed above, so any intent here would come from the push.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void globalSearchFindsItemsByAWordAndShowsMatchingCategories() throws Exception {
        startMain();
        // Tab index 3 is global search.
        NavigationManager.getInstance().selectTabAt(3);
        SearchFragment search = shown(SearchFragment.class);
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("rules", true);
        // Submitting the query searches on the server; one item matches.
        assertEquals(Arrays.asList("Deliveries before 9:00"), rows(list(SearchFragment.class, 1)));
        assertEquals("rules", server.last("content/search").get("search_term"));
        RecyclerView buttons = search.getView().findViewById(R.id.recyclerView);
        // The button strip shows one matching category.
        assertEquals(1, buttons.getAdapter().getItemCount());

        // Typed text that does not extend the last query searches again.
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("deli", false);
        // "deli" does not extend "rules", so typing it without submitting still sends a new
        // search.
        waitFor(() -> "deli".equals(server.last("content/search").get("search_term")));
    }

    @Test
    public void pluginCategoryOpensItsSignedPageInAWebScreen() throws Exception {
        startMain();
        // A plugin category starts its own activity at once instead of showing a fragment.
        open(26);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        String url = Shadows.shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The loaded URL carries the signed data in a data parameter; the URL is the failure
        // message.
        assertTrue(url, url.contains("/plugins/rota?data="));
    }
}
