/*
 * Opens items from feed lists into SwipingItemActivity and checks what an item screen does. It
 * covers answer buttons and their analytics, favourites, paging through a group, the notifications
 * and favourites tabs, document download, caching, sharing and failure, surviving a rotation, and
 * opening an item by its id. Started activities are never launched on their own here, so each test
 * builds the next screen from the intent recorded on the shadow of the screen that started it.
 */
package com.fenvaza.mallcomm.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.fenvaza.mallcomm.DataBaseWithORM.Document;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.CacheDirs;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment2;
import com.fenvaza.mallcomm.ItemActivity.NormalItemFragment;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.feed.FavouritesFragment;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.feed.NotificationsFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.DocumentTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ItemTest extends ContentTestBase {

    /**
     * Works only after startMain. rows must be the list's full count, or the wait in list never
     * ends.
     */
    private SwipingItemActivity openItem(int categoryId, int rows, String title) throws Exception {
        open(categoryId);
        ListView list = list(FeedFragment.class, rows);
        click(list, title);
        // getNextStartedActivity also removes the intent from the shadow's queue, so a later check
        // sees only later starts.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        SwipingItemActivity item = Robolectric.buildActivity(SwipingItemActivity.class, next).setup().get();
        // The pager's fragments may attach after setup, so the wait holds until at least one
        // exists.
        waitFor(() -> item.getSupportFragmentManager().getFragments().size() > 0);
        return item;
    }

    @Test
    public void anItemSwipesThroughItsGroupAnswersAndStarsIntoFavourites() throws Exception {
        startMain();
        SwipingItemActivity item = openItem(22, 2, "Ten per cent off notebooks");
        ViewPager pager = item.findViewById(R.id.viewPager);
        int page = pager.getCurrentItem();
        // This relies on the manager's fragment list being in page order, so the current page's
        // fragment sits at the pager's index.
        View current = item.getSupportFragmentManager().getFragments().get(page).getView();
        Button yes = current.findViewById(R.id.button1);
        assertEquals("Claim", yes.getText().toString());
        yes.performClick();
        waitFor(() -> server.last("analytics/actions") != null);
        Map<String, String> action = server.last("analytics/actions");
        // A Claim tap sends the item's analytics id, the button's label and "Y".
        assertEquals(Arrays.asList("9506", "Claim", "Y"), Arrays.asList(action.get("analyticsid"), action.get("action"), action.get("button")));

        item.findViewById(R.id.favourites_fab).performClick();
        // The group has two items, so the arrow chosen always points to the other page: right from
        // the first, left otherwise.
        item.getSupportActionBar().getCustomView().findViewById(page == 0 ? R.id.right_arrow : R.id.left_arrow).performClick();
        waitFor(() -> pager.getCurrentItem() != page);

        // Tab index 2 is favourites; the starred item is the only row there.
        NavigationManager.getInstance().selectTabAt(2);
        assertEquals(Arrays.asList("Ten per cent off notebooks"), rows(list(FavouritesFragment.class, 1)));
    }

    @Test
    public void notificationsListShowsTheNotifiedItems() throws Exception {
        startMain();
        // Tab index 1 lists notified items; its fetch is marked android_notification=1.
        NavigationManager.getInstance().selectTabAt(1);
        assertEquals(Arrays.asList("Car park resurfacing"), rows(list(NotificationsFragment.class, 1)));
        assertEquals("1", server.last("content/get").get("android_notification"));
    }

    @Test
    public void aDocumentDownloadsOnceAndOpensFromTheCache() throws Exception {
        startMain();
        SwipingItemActivity item = openItem(31, 1, "Fire drill report");
        // The first tap downloads the file and the second opens it from the cache. Each must yield
        // a VIEW intent for a PDF served through the app's content provider.
        for (int i = 0; i < 2; i++) {
            item.findViewById(R.id.documents_fab).performClick();
            waitFor(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
            Intent view = Shadows.shadowOf(item).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertTrue(view.getData().toString().startsWith("content://com.fenvaza.mallcomm.oneview.provider/"));
        }
        // Exactly one file request over both taps proves the second open used the cache.
        assertEquals(1, server.requests.stream().filter(r -> "file".equals(r.get("path"))).count());
        assertNotNull(Document.findByStreamAndCategory(31, 504));
        // Clearing the cache leaves the documents directory reporting zero items.
        DocumentTask.clearCache();
        assertEquals("0 Items", CacheDirs.documentsStats(item).getItemCountLabel());
    }

    /** A PDF named in capitals opens in the PDF viewer, and a shared PDF goes out as a PDF. */
    @Test
    public void aPdfNamedInCapitalsOpensAndSharesAsAPdf() throws Exception {
        JSONObject report = server.data().getJSONArray("content").getJSONObject(4);
        // The file name is changed before login, so the item is fetched with the upper-case name.
        report.put("file", report.getString("file").replace("firedrill.pdf", "SITEPLAN.PDF"));
        startMain();
        SwipingItemActivity item = openItem(31, 1, "Fire drill report");
        item.findViewById(R.id.documents_fab).performClick();
        waitFor(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
        assertEquals("application/pdf", Shadows.shadowOf(item).getNextStartedActivity().getType());
        item.findViewById(R.id.shareDocument_fab).performClick();
        waitFor(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
        // Sharing starts a chooser; the actual share intent is carried in EXTRA_INTENT.
        Intent share = Shadows.shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
    }

    /** A document whose download breaks off is not opened: the failure shows. */
    @Test
    public void aBrokenDownloadShowsItsFailure() throws Exception {
        JSONObject report = server.data().getJSONArray("content").getJSONObject(4);
        // The extra query parameter goes on the item's file URL before login.
        report.put("file", report.getString("file") + "&cut=1");
        startMain();
        SwipingItemActivity item = openItem(31, 1, "Fire drill report");
        item.findViewById(R.id.documents_fab).performClick();
        String failed = item.getString(R.string.failed_to_download);
        // The wait ends on either the failure toast or a started activity, so a document opened by
        // mistake does not hang the test; the assertion then tells the two apart.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) || Shadows.shadowOf(item).peekNextStartedActivity() != null);
        assertNull(Shadows.shadowOf(item).peekNextStartedActivity());
    }

    /** Turning the device keeps the item screen on its item. */
    @Test
    public void anItemStaysOpenWhenTheDeviceTurns() throws Exception {
        startMain();
        open(31);
        click(list(FeedFragment.class, 1), "Fire drill report");
        ActivityController<SwipingItemActivity> screen = Robolectric.buildActivity(SwipingItemActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        // recreate destroys the activity and builds it again from its saved state, as a rotation
        // does.
        screen.recreate();
        assertFalse(screen.get().isFinishing());
        waitFor(() -> find(screen.get().getSupportFragmentManager(), DocumentItemFragment2.class) != null);
        View page = find(screen.get().getSupportFragmentManager(), DocumentItemFragment2.class).getView();
        assertEquals("Fire drill report", ((android.widget.TextView) page.findViewById(R.id.itemTitle)).getText().toString());
    }

    /** An item screen opened with analytics off sends no item analytics. */
    @Test
    public void anItemOpenedWithAnalyticsOffSendsNone() throws Exception {
        startMain();
        open(31);
        StreamItem report = (StreamItem) list(FeedFragment.class, 1).getItemAtPosition(0);
        // Starts the item screen directly from the first row, so the flags passed here take the
        // place of the ones a list tap would pass.
        SwipingItemActivity.startItemActivity(main, 0, new ArrayList<>(Arrays.asList(report)), "Incidents", true, false);
        SwipingItemActivity item = Robolectric.buildActivity(SwipingItemActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        item.findViewById(R.id.documents_fab).performClick();
        waitFor(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
        // Even after the document is opened, no content analytics request has been sent.
        assertNull(server.last("analytics/content"));
    }

    /** Scrolling an item's text down reports its vertical position to the scroll listeners. */
    @Test
    public void scrollingAnItemReportsItsVerticalPosition() throws Exception {
        startMain();
        SwipingItemActivity item = openItem(22, 2, "Ten per cent off notebooks");
        View text = find(item.getSupportFragmentManager(), NormalItemFragment.class).getView().findViewById(R.id.itemContent);
        int[] scrolled = {0};
        // The listener keeps the newest vertical offset in a one-element array, which the lambda
        // can change.
        text.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolled[0] = y);
        // scrollTo calls the listener at once, so the value can be checked with no wait.
        text.scrollTo(0, 40);
        assertEquals(40, scrolled[0]);
    }

    @Test
    public void anItemOpensByItsId() throws Exception {
        startMain();
        // Opening by id fetches the item on its own through content/get_single and shows it as a
        // document page.
        AppHelper.openItem("Incidents", 504, new NavigationTarget());
        DocumentItemFragment2 page = shown(DocumentItemFragment2.class);
        assertEquals("504", server.last("content/get_single").get("itemid"));
        assertEquals("Fire drill report", ((android.widget.TextView) page.getView().findViewById(R.id.itemTitle)).getText().toString());
    }
}
