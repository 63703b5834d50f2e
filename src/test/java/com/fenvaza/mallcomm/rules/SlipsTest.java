/*
 * Checks app behaviour end to end under Robolectric: policy acceptance with retry, SSO login
 * retry, per-account category trees, push handling, opening an item offline, the notifications
 * worker, removing a developer URL and dragging a bottom sheet. Failures are caused by pointing
 * the server URL system property at DEAD_SERVER, stopping the test server, or editing
 * server.data(). Recovery is driven through the dialog that retryDialog finds. The SSO test sets
 * the URL back before the retry that has to succeed.
 */
package com.fenvaza.mallcomm.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.DataBaseWithORM.Badge;
import com.fenvaza.mallcomm.DataBaseWithORM.DBCategoryAccountConnection;
import com.fenvaza.mallcomm.DataBaseWithORM.Favourite;
import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.LoginActivity.DevModeActivity;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.LoginActivity.LoginTask;
import com.fenvaza.mallcomm.Policies.CategoryPolicyActivity;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.api.managers.NotificationsManager;
import com.fenvaza.mallcomm.fragments.EmptyFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.tasks.GetItemTask;
import com.fenvaza.mallcomm.views.behaviours.CustomBottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Issue 6: the slips the jobs rest on, each test failing without its mend. */
public class SlipsTest extends AppTest {

    /**
     * An address used to make requests fail for want of a connection.
     */
    private static final String DEAD_SERVER = "http://127.0.0.1:9/app";

    /**
     * Scans the shown dialogs from newest to oldest and returns the first AlertDialog that is
     * still showing. ProgressDialog extends AlertDialog, so it is excluded by name. Returns null
     * when there is no match.
     */
    private static AlertDialog retryDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Opens the policy screen for categoryId 24 and policyId 5. It returns once the accept has
     * failed, the retry dialog is up and every progress dialog has closed.
     */
    private CategoryPolicyActivity policyScreenFailingToAccept(JSONArray policies) throws Exception {
        Intent intent = new Intent(MallcommApplication.getInstance(), CategoryPolicyActivity.class)
                .putExtra("title", "Rules").putExtra("requestCode", 200).putExtra("categoryId", 24).putExtra("policyId", 5);
        CategoryPolicyActivity screen = Robolectric.buildActivity(CategoryPolicyActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.policy_accept_group).getVisibility() == View.VISIBLE);
        // The first policy is removed only after the accept controls are visible, so the screen
        // has already loaded it but the accept request cannot find it.
        policies.remove(0);
        screen.findViewById(R.id.policy_accept_button).performClick();
        waitFor(() -> retryDialog() != null);
        // Checks that the failure dismissed the progress dialog rather than leaving it behind the
        // retry dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) assertFalse(d.isShowing());
        return screen;
    }

    /** A failed accept closes its progress dialog; the retry dialog's Retry accepts again, its Cancel leaves. */
    @Test
    public void failedPolicyAcceptOffersRetryOrCancel() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        JSONArray policies = server.data().getJSONArray("category_policies");
        JSONObject policy = policies.getJSONObject(0);
        CategoryPolicyActivity screen = policyScreenFailingToAccept(policies);
        // Putting the same JSONObject back lets the retried accept succeed, and its accepted_by
        // array can then be read from this reference.
        policies.put(policy);
        retryDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server records 101 in accepted_by for the retried accept.
        assertEquals(101, policy.getJSONArray("accepted_by").getInt(0));

        // The second screen fails the same way, because the helper removes the policy again.
        CategoryPolicyActivity cancelled = policyScreenFailingToAccept(policies);
        retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(cancelled::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /** An SSO login that fails for want of a connection retries with its token. */
    @Test
    public void ssoLoginRetryKeepsTheToken() throws Exception {
        // Profile index 2 gets the token the task sends, so the server can authenticate it once it
        // is reachable.
        server.data().getJSONArray("profiles").getJSONObject(2).put("sso_token", "tok-1");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Set after the activity is built and before the task runs, so only the login request goes
        // to the dead address.
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, DEAD_SERVER);
        new LoginTask("sam@booknook.example", null, "tok-1", screen, null).execute();
        waitFor(() -> retryDialog() != null);
        // Restored before Retry so the repeated request reaches the server; the check below shows
        // that the retry still sends tok-1.
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, server.getBaseUrl());
        retryDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.last("profiles/authenticate_sso") != null);
        assertEquals("tok-1", server.last("profiles/authenticate_sso").get("token"));
        // profile.id 103 confirms the session belongs to the profile that holds the token.
        waitFor(() -> ProfileHelper.getInstance().isLoggedIn() && ProfileHelper.getInstance().profile.id == 103);
    }

    /** Hidden categories are in the full tree only; after an account switch the tree is stored under the new account. */
    @Test
    public void categoryTreePerAccount() throws Exception {
        // Hiding one category makes the visible count one lower than the eight in the full tree.
        server.data().getJSONArray("categories").getJSONObject(7).put("hidden", 1);
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        CategoryManager categories = CategoryManager.getInstance();
        waitFor(() -> categories.getVisibleCategories().size() == 7);
        assertEquals(8, categories.getAllCategories().size());
        waitFor(() -> DBCategoryAccountConnection.find(21, 11, 1) != null);

        ProfileHelper session = ProfileHelper.getInstance();
        // Switching the active account and then logging in again makes the category load run for
        // the new account.
        session.saveAccount(session.findAccount(12));
        waitFor(() -> session.getActiveAccount().localId == 12);
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // This lookup, with 12 in place of 11, only succeeds once the tree has been stored again
        // after the switch.
        waitFor(() -> DBCategoryAccountConnection.find(21, 12, 2) != null);
    }

    /** Pushes keep a badge row per category, and a pushed new item gets the user's favourite row. */
    @Test
    public void pushedBadgesAndItems() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // create() runs the service's onCreate, so onMessageReceived can be called on it directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Two pushes for different categories must leave two badge rows, not one shared row.
        for (String id : new String[]{"25", "26"})
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(Map.of(
                    "category", "C", "message", "m", "categoryid", id, "badge_increment", "2")).build());
        int rows = 0;
        // Other categories may already have badges, so only the rows for 25 and 26 are counted.
        for (Badge badge : Badge.findAllForProfile(101, 11)) if (badge.categoryId == 25 || badge.categoryId == 26) rows++;
        assertEquals(2, rows);

        // A push carrying streamid 502 leads to a favourite row for that stream and profile 101,
        // written asynchronously, hence the wait.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(Map.of(
                "category", "News", "message", "m", "categoryid", "21", "streamid", "502")).build());
        waitFor(() -> Favourite.findFavourite(502, 101) != null);
    }

    /** Without a connection, opening an item shows the no-internet message. */
    @Test
    public void itemOpenedOfflineShowsTheMessage() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // The login is done first, so only the item fetch goes to the dead address.
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, DEAD_SERVER);
        MallcommFragment[] shown = new MallcommFragment[1];
        // An anonymous NavigationTarget captures the fragment GetItemTask would attach, instead of
        // placing it on screen.
        GetItemTask.start(501, "News", new NavigationTarget(0) {
            @Override public void attachTo(MallcommFragment fragment) { shown[0] = fragment; }
        });
        waitFor(() -> shown[0] != null);
        assertTrue(shown[0] instanceof EmptyFragment);
    }

    /** WorkManager builds the daily worker through its (Context, WorkerParameters) constructor; its work fetches the schedule; an interrupted wait is Cancelled. */
    @Test
    public void notificationsWorkerAndCancelledWait() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // Parameters with empty input data, no tags, a run-attempt count of 0 and a direct
        // executor; the remaining services are left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // The default factory builds the worker by reflection through its (Context,
        // WorkerParameters) constructor, which is why the result is checked for null.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                MallcommApplication.getInstance(), NotificationsManager.NotificationsWorker.class.getName(), params);
        assertNotNull(worker);
        // Clearing the log ensures the schedule request found below came from doWork.
        server.requests.clear();
        ((Worker) worker).doWork();
        assertNotNull(server.last("notifications/schedule"));

        // The interrupt flag is set before await, so the wait is interrupted at once and must
        // yield Cancelled.
        Thread.currentThread().interrupt();
        assertEquals(ResultCode.Cancelled, ApiCalls.AppConfigApi.getBottomBarConfig(0).await().getType());
        // Thread.interrupted clears the flag so it does not carry over into later tests.
        Thread.interrupted();
    }

    /** A long press removes an added API URL from the developer list; the defaults stay. */
    @Test
    public void devModeLongPressRemovesAnAddedUrl() throws Exception {
        // The UK default URL from resources is stored beside the added one, so the test can show
        // that only the added one is removed.
        String mine = "https://mine.example/app/v4.1", uk = MallcommApplication.getStringResource(R.string.url_uk_api);
        AppEnvironment.getPreferences().edit().putStringSet("DEV_MODE_API_SET", new HashSet<>(Arrays.asList(mine, uk))).commit();
        DevModeActivity screen = Robolectric.buildActivity(DevModeActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rcAPI);
        // Measuring and laying out the RecyclerView creates its view holders, which
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Walking from the last position down presses every row, the default included. The
        // assertion therefore shows that a long press leaves the default in place.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) list.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        assertEquals(Collections.singleton(uk), AppEnvironment.getPreferences().getStringSet("DEV_MODE_API_SET", null));
    }

    /** A sheet open with its top partway down is dragged by its header (touches are in the coordinator's coordinates). */
    @Test
    public void anOpenSheetIsDraggedByItsHeader() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(screen);
        FrameLayout sheet = new FrameLayout(screen);
        // The 100-px header sits at the top of the sheet, covering coordinator y 1000 to 1100 once
        // laid out.
        sheet.addView(new CustomBottomSheetBehavior.HeaderFrame(screen, null), new FrameLayout.LayoutParams(1000, 100));
        CustomBottomSheetBehavior<View> behavior = new CustomBottomSheetBehavior<>();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(1000, 1000);
        params.setBehavior(behavior);
        parent.addView(sheet, params);
        screen.setContentView(parent);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 2000);
        // A 1000-px sheet expanded in a 2000-px coordinator has its top at 1000, halfway down.
        assertEquals(1000, sheet.getTop());
        long t = SystemClock.uptimeMillis();
        // A down at y 1010 falls inside the header in coordinator coordinates. The move to 1060 is
        // a 50-px drag that the behavior must intercept.
        behavior.onInterceptTouchEvent(parent, sheet, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1010, 0));
        assertTrue(behavior.onInterceptTouchEvent(parent, sheet, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 1060, 0)));
    }
}
