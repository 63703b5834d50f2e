/*
 * Drives the main screen's navigation against the test server. openMain logs in and builds the
 * main activity the way a finished login does. The tests then tap dashboard icons, bottom-bar
 * tabs, dialogs and settings, and check which fragment tops the current tab, which activities were
 * launched and which analytics requests the server recorded. Grid pages are found in the view
 * pager by tag. idle alternates main-looper runs with short sleeps so background fetches can post
 * their results. Badge counts sit in a shared BadgeManager and a saved setting, so the badge test
 * restores both at its end.
 */
package com.fenvaza.mallcomm.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.Manifest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.feed.RssFeedFragment;
import com.fenvaza.mallcomm.fragments.EmptyFragment;
import com.fenvaza.mallcomm.fragments.WebViewFragment;
import com.fenvaza.mallcomm.model.Category;
import org.json.JSONArray;
import org.json.JSONObject;
import static org.junit.Assert.assertNull;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.CheckBox;
import androidx.gridlayout.widget.GridLayout;
import com.fenvaza.mallcomm.Badging.BadgeFrame;
import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Badging.BadgeRegistry;
import com.fenvaza.mallcomm.alerts.AlertsTask;
import android.app.Activity;
import android.content.ContextWrapper;
import org.robolectric.android.controller.ActivityController;
import com.fenvaza.mallcomm.Badging.BadgeSettings;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.dashboard2.DashboardPlusFragment;
import com.fenvaza.mallcomm.fragments.SettingsFragment;
import com.fenvaza.mallcomm.search.SearchFragment;
import java.lang.reflect.Field;
import static org.junit.Assert.assertFalse;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Policies.CategoryPolicyActivity;
import com.fenvaza.mallcomm.dashboard.DashboardFragment;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.SubdashboardFragment;
import com.fenvaza.mallcomm.fragments.TabFragment;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's navigation: dashboard, categories, policies, sub-dashboard, alerts, badges. */
public class NavTest extends AppTest {

    /**
     * The main screen built by openMain. The helpers below read it, so openMain must run before
     * them.
     */
    MainActivity main;

    /** Logs in as Anna and opens the main screen as LoginTask does, until the dashboard shows. */
    void openMain() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        // Waits until the first grid page of the dashboard has laid out at least one icon.
        waitFor(() -> grid(0) != null && grid(0).getChildCount() > 0);
    }

    GridView grid(int page) {
        // Before the dashboard is built the pager can be missing. Returning null then lets
        // callers' waits keep polling. Pages are found by the tag MyGridView followed by their
        // index.
        ViewPager pager = main.findViewById(R.id.viewPager);
        return pager == null ? null : pager.findViewWithTag("MyGridView" + page);
    }

    String label(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.iconText)).getText().toString();
    }

    MallcommFragment top() {
        // The content container holds a TabFragment, and its top fragment is what the assertions
        // check as the screen on show.
        return ((TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).getTopFragment();
    }

    void tap(int position) throws Exception {
        // Clicks the item on grid page 0, passing the position as its id as well, then lets the
        // resulting work run.
        grid(0).performItemClick(null, position, position);
        idle();
    }

    void idle() throws InterruptedException {
        // Ten rounds of running the main looper, with 20 ms sleeps between them (about 200 ms in
        // all), give background tasks time to post back and their posted work time to run.
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void dashboardListsTheRootCategoriesAndATapOpensOne() throws Exception {
        openMain();
        GridView grid = grid(0);
        // The seed has 8 root categories: the first icon is News and the last, at index 7, is
        // Managers.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("News", label(grid, 0));
        assertEquals("Managers", label(grid, 7));
        tap(0);
        // Tapping News opens a feed, and the device analytics request sent with it carries
        // statusid 2.
        waitFor(() -> top() instanceof FeedFragment);
        waitFor(() -> server.last("analytics/devices") != null);
        assertEquals("2", server.last("analytics/devices").get("statusid"));
    }

    @Test
    public void aCategoryWithAPolicyOpensAfterItIsAccepted() throws Exception {
        openMain();
        // Icon 3's category has a policy. The tap launches the policy screen, and the dashboard
        // stays on top until the policy is accepted.
        tap(3);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryPolicyActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(top() instanceof DashboardFragment);

        // The policy screen is built from the launched intent. Once its accept group shows,
        // accepting finishes it and the server records 101 as the first acceptor. The category's
        // feed then opens.
        CategoryPolicyActivity policy = Robolectric.buildActivity(CategoryPolicyActivity.class, intent).setup().get();
        waitFor(() -> policy.findViewById(R.id.policy_accept_group).getVisibility() == View.VISIBLE);
        policy.findViewById(R.id.policy_accept_button).performClick();
        waitFor(policy::isFinishing);
        assertEquals("101", server.data().getJSONArray("category_policies").getJSONObject(0).getJSONArray("accepted_by").get(0).toString());
        waitFor(() -> top() instanceof FeedFragment);
    }

    @Test
    public void aSubDashboardListsTheChildCategories() throws Exception {
        openMain();
        tap(2);
        waitFor(() -> top() instanceof SubdashboardFragment && grid(0) != null && grid(0).getChildCount() > 0);
        // The sub-dashboard lists the 2 children of the tapped category.
        assertEquals(2, grid(0).getAdapter().getCount());
        // Made again from its arguments, as after a restart, it still sends its category view.
        SubdashboardFragment again = new SubdashboardFragment();
        again.setArguments(top().getArguments());
        // Clearing the recorded requests means the analytics request found next can only come from
        // the rebuilt fragment, which must report category 23.
        server.requests.clear();
        main.getSupportFragmentManager().beginTransaction().add(again, "again").commitNow();
        waitFor(() -> server.last("analytics/categories") != null);
        assertEquals("23", server.last("analytics/categories").get("categoryid"));
        // Removing the extra fragment leaves the sub-dashboard on show, whose first child is
        // Incidents.
        main.getSupportFragmentManager().beginTransaction().remove(again).commitNow();
        assertEquals("Incidents", label(grid(0), 0));
        // Back returns to the 8-icon root dashboard. The same sub-dashboard can then be reopened,
        // and its first child leads to a feed.
        main.onBackPressed();
        waitFor(() -> top() instanceof DashboardFragment && grid(0) != null && grid(0).getAdapter().getCount() == 8);
        tap(2);
        waitFor(() -> top() instanceof SubdashboardFragment && grid(0) != null && grid(0).getChildCount() > 0);
        tap(0);
        waitFor(() -> top() instanceof FeedFragment);
    }

    @Test
    public void anAlertsButtonPostsItsAnalyticsAndRunsItsAction() throws Exception {
        openMain();
        // The seed's alert shows once the main screen has opened.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button posts analytics with alertid 1 and runs the alert's action, which
        // here launches the policy screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.last("analytics/alerts") != null);
        assertEquals("1", server.last("analytics/alerts").get("alertid"));
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryPolicyActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void anAlertWithoutButtonsClosesOnBack() throws Exception {
        // Blanking both button fields leaves an alert with no buttons, so back is the way it must
        // close.
        server.data().getJSONArray("alerts").getJSONObject(0).put("button_action", "").put("button_cancel", "");
        openMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An alert fetched after its screen was left is not lost: the next screen shows it. */
    @Test
    public void anAlertForALeftScreenShowsOnTheNext() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // The first screen starts the alerts task and is destroyed before a result can show; the
        // second screen starts the task again.
        ActivityController<Activity> left = Robolectric.buildActivity(Activity.class).setup();
        AlertsTask.start(left.get());
        left.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        AlertsTask.start(next);
        // The dialog's context wraps the activity it was made for, so unwrapping it shows the
        // alert landed on the new screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == next);
    }

    /** The count a dashboard icon's badge draws. */
    int badge(int position) throws Exception {
        // The badge frame is the parent of the icon shape. Drawing it, then reading its private
        // count field by reflection, gives the number it drew.
        BadgeFrame frame = (BadgeFrame) grid(0).getChildAt(position).findViewById(R.id.iconShape).getParent();
        frame.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        Field count = BadgeFrame.class.getDeclaredField("count");
        count.setAccessible(true);
        return count.getInt(frame);
    }

    @Test
    public void badgesFromTheServerAndLocalIncrementsShowOnTheIcons() throws Exception {
        // Adds a hidden root category, id 35, with a server badge of 4.
        server.data().getJSONArray("categories").put(new JSONObject().put("id", 35).put("name", "Hidden").put("type", "segue2")
                .put("permission_to_view", 1).put("hidden", 1));
        server.data().getJSONObject("badges").put("35", 4);
        openMain();
        waitFor(() -> server.last("categories/badges") != null);
        idle();
        // A hidden category's count is only in the total that includes hidden categories.
        assertEquals(4, BadgeManager.getInstance().getTotalFor(BadgeRegistry.keyFor(true))
                - BadgeManager.getInstance().getTotalFor(BadgeRegistry.keyFor(false)));
        // Icon 0 shows 2 from the server, and icon 2 shows none.
        assertEquals(2, badge(0));
        assertEquals(0, badge(2));
        // After 3 is added to category 22 and the totals are recomputed, icon 1 is expected to
        // show 4.
        BadgeManager.getInstance().incrementBadge(22, 3);
        BadgeManager.getInstance().recomputeTotals();
        assertEquals(4, badge(1));

        // Attaching the settings fragment to tab 0 opens it there.
        new NavigationTarget(0).attachTo(new SettingsFragment());
        waitFor(() -> top() instanceof SettingsFragment);
        ((CheckBox) top().getView().findViewById(R.id.badgesSwitcher)).setChecked(false);
        // Unchecking the badge switch turns badges off in the saved setting. Back on the
        // dashboard, icon 1 then draws 0.
        assertFalse(BadgeSettings.isEnabled(main));
        main.onBackPressed();
        waitFor(() -> top() instanceof DashboardFragment && grid(0) != null && grid(0).getChildCount() > 0);
        assertEquals(0, badge(1));
        // Badge state outlives this test, so the setting is switched back on and the added badge
        // removed.
        BadgeSettings.setEnabled(main, true);
        BadgeManager.getInstance().removeBadge(22);
    }

    ViewGroup bar() {
        // The bottom bar is looked up by its tag across the whole window.
        return main.getWindow().getDecorView().findViewWithTag("BottomBar");
    }

    @Test
    public void eachTabKeepsItsOwnBackStack() throws Exception {
        openMain();
        // The bar holds 5 tabs. Tab 0 goes to a feed, tab 3 shows search, and going back to tab 0
        // finds the feed still on top. Back then pops only tab 0's stack, down to the dashboard.
        assertEquals(5, bar().getChildCount());
        tap(0);
        waitFor(() -> top() instanceof FeedFragment);
        bar().getChildAt(3).performClick();
        waitFor(() -> top() instanceof SearchFragment);
        bar().getChildAt(0).performClick();
        waitFor(() -> top() instanceof FeedFragment);
        main.onBackPressed();
        waitFor(() -> top() instanceof DashboardFragment);
    }

    @Test
    public void dashboardPlusShowsItsTilesAndNotifications() throws Exception {
        openMain();
        // Opening dashboard_plus by name shows 3 tiles. The first holds a notifications pager with
        // 1 page, and clicking the second tile opens a feed.
        main.openScreen("dashboard_plus");
        waitFor(() -> top() instanceof DashboardPlusFragment && gridLayout() != null && gridLayout().getChildCount() == 3);
        ViewPager notifications = gridLayout().getChildAt(0).findViewById(R.id.viewPager);
        waitFor(() -> notifications.getAdapter() != null && notifications.getAdapter().getCount() == 1);
        gridLayout().getChildAt(1).performClick();
        waitFor(() -> top() instanceof FeedFragment);
    }

    GridLayout gridLayout() {
        return main.findViewById(R.id.gridLayout);
    }

    /** Opens a category of this type and url the way the dashboard does, in tab 0. */
    void open(String type, String url, int permission) throws Exception {
        // Builds category 40 from JSON, using the type as its name as well; permission_to_view
        // decides whether it may open.
        Category c = Category.fromJson(new JSONObject().put("id", 40).put("name", type).put("type", type)
                .put("url", url).put("permission_to_view", permission));
        AppHelper.openCategory(main, c.name, c, new NavigationTarget(0));
        idle();
    }

    Intent started() {
        // Takes the next launch off the queue, or null when there is none, so each check sees only
        // the launch from the case just before it.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void openCategoryDispatchesByTypeOnceItMayBeViewed() throws Exception {
        openMain();
        // In-app types replace tab 0's top fragment: a calendar list opens a feed, rss an RSS
        // feed, pdf a document item and web a web view.
        open("segue_calendar_list", "", 1);
        assertTrue(top() instanceof FeedFragment);
        open("segue_rss", "/rss/blog.xml", 1);
        assertTrue(top() instanceof RssFeedFragment);
        open("segue_pdf", "/media/procedures.pdf", 1);
        assertTrue(top() instanceof DocumentItemFragment);
        open("segue_web", "/pages/hours", 1);
        assertTrue(top() instanceof WebViewFragment);
        // The remaining types launch activities. A plugin opens the web view activity, while
        // browser and external links launch their URL as the intent data.
        open("segue_plugin", "/plugins/rota", 1);
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
        open("segue_browser", "https://example.org/a", 1);
        assertEquals("https://example.org/a", started().getDataString());
        open("segue_external_link", "https://example.org/b", 1);
        assertEquals("https://example.org/b", started().getDataString());
        // Category 40 reports its view to the category analytics endpoint.
        waitFor(() -> server.last("analytics/categories") != null);
        assertEquals("40", server.last("analytics/categories").get("categoryid"));
        // The camera permission is granted beforehand, and a QR category then launches the
        // scanning screen.
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open("segue_qr", "", 1);
        assertEquals(ScanningActivity.class.getName(), started().getComponent().getClassName());

        // With no permission to view, nothing launches, and an empty fragment shows the
        // no-permission message.
        open("segue_browser", "https://example.org/c", 0);
        assertNull(started());
        assertTrue(top() instanceof EmptyFragment);
        assertEquals(main.getString(R.string.no_permission_to_content),
                ((TextView) top().getView().findViewById(R.id.messageTextView)).getText().toString());
    }

    @Test
    public void theDashboardShowsNineCategoriesAPage() throws Exception {
        JSONArray categories = server.data().getJSONArray("categories");
        // Two copies of category 0 get ids 29 and 30 and orders 9 and 10. Copying through toString
        // means the copies share nothing with the original.
        categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", 29).put("name", "Ninth").put("orderby", 9));
        categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", 30).put("name", "Tenth").put("orderby", 10));
        openMain();
        ((DashboardFragment) top()).onLongRefresh();
        // After the long refresh reloads the categories, the pages split 9 and 1: nine icons fill
        // page 0 and the last goes to page 1.
        waitFor(() -> grid(1) != null);
        assertEquals(9, grid(0).getAdapter().getCount());
        assertEquals(1, grid(1).getAdapter().getCount());
        // Page 1's only icon is Tenth, the highest order, and tapping it opens its feed.
        grid(1).performItemClick(null, 0, 0);
        idle();
        waitFor(() -> top() instanceof FeedFragment && "Tenth".equals(top().getSubtitle()));
    }
}
