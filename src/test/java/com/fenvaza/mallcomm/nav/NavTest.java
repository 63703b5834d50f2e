package com.fenvaza.mallcomm.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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

    MainActivity main;

    /** Logs in as Anna and opens the main screen as LoginTask does, until the dashboard shows. */
    void openMain() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        waitFor(() -> grid(0) != null && grid(0).getChildCount() > 0);
    }

    GridView grid(int page) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        return pager == null ? null : pager.findViewWithTag("MyGridView" + page);
    }

    String label(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.iconText)).getText().toString();
    }

    MallcommFragment top() {
        return ((TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).getTopFragment();
    }

    void tap(int position) throws Exception {
        grid(0).performItemClick(null, position, position);
        idle();
    }

    void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void dashboardListsTheRootCategoriesAndATapOpensOne() throws Exception {
        openMain();
        GridView grid = grid(0);
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("News", label(grid, 0));
        assertEquals("Managers", label(grid, 7));
        tap(0);
        waitFor(() -> top() instanceof FeedFragment);
    }

    @Test
    public void aCategoryWithAPolicyOpensAfterItIsAccepted() throws Exception {
        openMain();
        tap(3);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryPolicyActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(top() instanceof DashboardFragment);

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
        assertEquals(2, grid(0).getAdapter().getCount());
        assertEquals("Incidents", label(grid(0), 0));
        tap(0);
        waitFor(() -> top() instanceof FeedFragment);
    }

    @Test
    public void anAlertsButtonPostsItsAnalyticsAndRunsItsAction() throws Exception {
        openMain();
        ((DashboardFragment) top()).onShortRefresh();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.last("analytics/alerts") != null);
        assertEquals("1", server.last("analytics/alerts").get("alertid"));
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryPolicyActivity.class.getName(), intent.getComponent().getClassName());
    }
}
