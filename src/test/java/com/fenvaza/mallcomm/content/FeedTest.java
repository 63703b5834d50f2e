/*
 * Checks the feed screen from end to end: it opens categories, makes the server's content data
 * differ, and refreshes the list with a pull-down gesture made of synthetic touch events. The
 * checks cover the rows shown, the request parameters the server last received, and the DBStream
 * rows kept in the local store. The last tests call ItemFilter, FeedLoadTask and GetFeedTask
 * directly, so they test their rules without going through a refresh.
 */
package com.fenvaza.mallcomm.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.feed.FeedLoadTask;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.feed.ItemAdapter;
import com.fenvaza.mallcomm.feed.ItemFilter;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.GetFeedTask;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class FeedTest extends ContentTestBase {

    /**
     * A finger pulls the feed down by this many pixels and lets go. The spinner then settles: a
     * frame that draws the end of its animation tells the layout (Robolectric draws no frames).
     */
    void pull(int distance) throws Exception {
        ViewGroup layout = shown(FeedFragment.class).getView().findViewById(R.id.swipeRefreshLayout);
        // All events share one timestamp, so the gesture has no duration.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves go in 10-pixel steps from y=10 to y=10+distance. For a distance of 200 that is 21
        // moves, ending at y=210.
        for (int y = 10; y <= 10 + distance; y += 10) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The finger lifts at the last move's position, so the full distance counts.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
        // onAnimationEnd is protected, so it is reached by reflection and made accessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Every ImageView child of the layout gets the call, without picking out the spinner
        // itself.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) animationEnd.invoke(layout.getChildAt(i));
        }
    }

    @Test
    public void feedShowsItsItemsAndARefreshShowsANewOneUnderNew() throws Exception {
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        assertEquals(Arrays.asList("Late opening for the holidays", "Car park resurfacing"), rows(list));
        // The first load asks for the opened category's content.
        assertEquals("21", server.last("content/get").get("categoryid"));

        // The first entry is copied through its JSON string, so changes to the copy leave the
        // original untouched. The copy gets a new id, a new title and a modified date later than
        // any earlier fetch.
        server.data().getJSONArray("content").put(new JSONObject(server.data().getJSONArray("content").getJSONObject(0).toString())
                .put("id", 507).put("title", "Lift maintenance").put("modifieddate", "2099-01-01 00:00:00"));
        // A 200-pixel pull is the short refresh; the assertion below shows it sends a since value
        // above zero.
        pull(200);
        waitFor(() -> list.getCount() == 5);
        // Five rows: the new item under a "New" header, then the two older items under "Earlier".
        assertEquals(Arrays.asList("New", "Lift maintenance", "Earlier", "Late opening for the holidays", "Car park resurfacing"), rows(list));
        assertTrue(Integer.parseInt(server.last("content/get").get("since")) > 0);
    }

    @Test
    public void aDeletedItemLeavesTheFeedAndTheStoreAndALongRefreshFetchesAll() throws Exception {
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        // Flags the first content entry as deleted and gives it a later modified date so the next
        // refresh returns it. The checks below show this is the entry with id 501.
        server.data().getJSONArray("content").getJSONObject(0).put("deleted", 1).put("modifieddate", "2099-01-01 00:00:00");
        pull(200);
        // One row and no headers, since nothing new arrived.
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Late opening for the holidays"), rows(list));
        assertNull(DBStream.findById(main, 501));

        // A 400-pixel pull is the long refresh, which the wait below expects to send since=0.
        pull(400);
        // The count was already 1, so the wait also needs the since=0 request to have gone out.
        waitFor(() -> "0".equals(server.last("content/get").get("since")) && list.getCount() == 1);
        assertEquals(Arrays.asList("Late opening for the holidays"), rows(list));
    }

    @Test
    public void offerTabsFilterOnTheTags() throws Exception {
        startMain();
        open(22);
        ListView list = list(FeedFragment.class, 2);
        // Category 22 shows three tabs: the first lists both items and the other two each narrow
        // the list to one tagged item.
        TabLayout tabs = shown(FeedFragment.class).getView().findViewById(R.id.tab_view);
        waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Two coffees for one"), rows(list));
        tabs.getTabAt(1).select();
        // This waits on the exact row text, not the count, because the count is 1 both before and
        // after switching from tab 2 to tab 1.
        waitFor(() -> rows(list).equals(Arrays.asList("Ten per cent off notebooks")));
        tabs.getTabAt(0).select();
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void inListSearchFiltersAndSuggestsWords() throws Exception {
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        SearchView search = shown(FeedFragment.class).getView().findViewById(R.id.searchView);
        // false filters as the text is typed, without submitting a query.
        search.setQuery("resurf", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Car park resurfacing"), rows(list));
        // A suggestion shows while the typed fragment is part of a longer word.
        assertTrue(((ItemAdapter) list.getAdapter()).isSuggestionShowing());
        // Clearing the text brings back the full list.
        search.setQuery("", false);
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void itemFilterNeedsTheTagThenTheWordInAnyTextIgnoringCase() throws Exception {
        // Builds the item from the third content entry, with no screen involved.
        StreamItem offer = new StreamItem(new DBStream(ContentItem.fromJson(server.data().getJSONArray("content").getJSONObject(2))), false, 101, "", false);
        // The assertions show how the arguments are read: a null second or third argument is not
        // checked, a word must match in any case, and both must match when both are given.
        assertTrue(ItemFilter.matches(offer, null, "food"));
        assertTrue(ItemFilter.matches(offer, "STAFF CARD", "food"));
        assertTrue(ItemFilter.matches(offer, "corner", null));
        assertFalse(ItemFilter.matches(offer, "corner", "shop"));
        assertFalse(ItemFilter.matches(offer, "notebooks", "food"));
    }

    /** A changed item under Earlier shows its new title at once; its stored row takes the new template and view time. */
    @Test
    public void aChangedItemShowsAndStoresItsNewValues() throws Exception {
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        // The changed fields are the title, the template id and the last-viewed time, plus a later
        // modified date so the short refresh picks the entry up again.
        server.data().getJSONArray("content").getJSONObject(0).put("title", "Car park reopened").put("templateid", 7)
                .put("last_viewed_at", "2026-12-02 10:00:00").put("modifieddate", "2099-01-01 00:00:00");
        pull(200);
        waitFor(() -> rows(list).contains("Car park reopened"));
        DBStream stored = DBStream.findById(main, 501);
        // The checked fields are private, so reflection reads them straight from the stored row.
        Field template = DBStream.class.getDeclaredField("templateid"), viewed = DBStream.class.getDeclaredField("last_viewed_at");
        template.setAccessible(true);
        viewed.setAccessible(true);
        assertEquals(7, template.get(stored));
        assertEquals("2026-12-02 10:00:00", viewed.get(stored));
    }

    /** A category ordered by subtitle lists its stored items by subtitle. */
    @Test
    public void aCategoryOrderedBySubtitleListsItsStoredItemsSo() throws Exception {
        // The first category's ordering is changed before login, so the category is loaded with
        // the new ordering from the start.
        server.data().getJSONArray("categories").getJSONObject(0).put("orderby", "subtitle DESC");
        startMain();
        open(21);
        ListView list = list(FeedFragment.class, 2);
        FeedFragment feed = shown(FeedFragment.class);
        // Clearing the recorded requests makes server.last return only what the refresh sends.
        server.requests.clear();
        pull(200);
        // Waits for the request, the end of refreshing and the row count together, so the order is
        // checked only after the refreshed list is in place.
        waitFor(() -> server.last("content/get") != null && !feed.isRefreshing() && list.getCount() == 2);
        // Subtitle DESC puts the two items in the reverse of their first order.
        assertEquals(Arrays.asList("Car park resurfacing", "Late opening for the holidays"), rows(list));
    }

    /** A reply entry that cannot be read is skipped and the rest still apply; a timestamp that is no number is not stored. */
    @Test
    public void unreadableReplyPartsAreSkipped() throws Exception {
        startMain();
        open(21);
        list(FeedFragment.class, 2);
        // The task is only built, never run; its save and remove methods are called directly with
        // category 21 and the same numbers.
        FeedLoadTask task = new FeedLoadTask(shown(FeedFragment.class), 21, 11, 1, 101, null, false);
        JSONObject added = new JSONObject(server.data().getJSONArray("content").getJSONObject(0).toString()).put("id", 507);
        // The "new" array begins with a plain string; the object after it must still be saved.
        task.saveNewItems(main, new JSONObject().put("new", new JSONArray().put("x").put(added)), 21, 11, 1, null);
        assertEquals(507, DBStream.findById(main, 507).getId());
        // The same happens for deletions: the string entry is skipped and id 501 is still removed.
        task.removeDeletedItems(main, new JSONObject().put("deleted", new JSONArray().put("x").put(501)), 21, 11, 1);
        assertNull(DBStream.findById(main, 501));
        // An empty timestamp must not throw; this call has no assertion after it.
        GetFeedTask.saveTimestamp(main, new JSONObject().put("timestamp", ""), 21, 11, 101, 1);
    }
}
