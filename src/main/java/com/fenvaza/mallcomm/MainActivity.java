/*
 * Runs the app's start-up and hosts the main screen. onCreate sends a logged-out user to the intro
 * slider. Otherwise it either re-authenticates through retryLogin or, right after a login, goes
 * straight to showMainScreen, and both paths end in AccessGate.enforceAccess. The gate's outcomes
 * arrive through prepareForPolicy, showContent and onAccessDeclined; showContent builds the bottom
 * bar once and only then handles any link carried by the intent. Most methods check for null views
 * or managers, because the logged-out path never sets the layout and navigation exists only after
 * the bar configuration has loaded.
 */
package com.fenvaza.mallcomm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager;
import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.AppUpdateHelper;
import com.fenvaza.mallcomm.Helpers.BottomBarManager;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.ItemActivity.ItemPagerAdapter;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.api.managers.BottomBarViewManager;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.data.model.menu.BottomBarConfig;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.TabFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.moremenu.MoreMenuFragment;
import com.fenvaza.mallcomm.profile.MyProfileFragment;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.tasks.AuthProfileTask;
import com.fenvaza.mallcomm.tasks.LoginTask;
import com.fenvaza.mallcomm.tasks.TaskScheduler;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

/**
 * The launcher and the main screen. A logged-out user is sent to the intro slider. A user who was
 * logged in is authenticated again (AuthProfileTask) before AccessGate decides whether content may
 * show; a user who has just logged in goes straight to AccessGate. Content is the bottom bar with
 * one TabFragment per tab in R.id.contentContainer.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set by launch/start: the login was just saved, so the start skips re-authentication.
     */
    private static final String EXTRA_AFTER_LOGIN = "afterLogin";
    /**
     * Carried by createContentIntent: a screen path or a web address to open.
     */
    private static final String EXTRA_LINK = "link";

    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so a newer main screen
     * is not lost when an older one is destroyed.
     */
    private static MainActivity instance;

    /**
     * These views stay null when onCreate takes the intro path without setting the layout; the
     * methods that use them check for that.
     */
    private FrameLayout mainContainer;
    private View contentContainer;
    private View refreshIndicator;
    /**
     * bottomBarManager is created once in showContent and doubles as the mark that the bar was
     * built; navigationManager stays null until the bar configuration has loaded, so navigation
     * calls before then do nothing.
     */
    private BottomBarManager bottomBarManager;
    private NavigationManager navigationManager;
    private MallcommFragment activeFragment;
    private ThemeHelper.ActionBarLogo actionBarLogo;
    /**
     * True while the start-up authentication runs, so a network issue then offers a retry.
     */
    private boolean authenticating;

    /**
     * The visible main screen, or null when there is none.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The main screen when there is one, else the application context.
     */
    public static Context getContext() {
        MainActivity activity = instance;
        if (activity != null) {
            return activity;
        }
        return MallcommApplication.getAppContext();
    }

    /**
     * Opens the main screen after a login has been saved, on top of a cleared task.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_AFTER_LOGIN, true);
        // Clearing the task drops the login screens, so back from the main screen leaves the app
        // rather than returning to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The intent of a scheduled notification: it brings the main screen forward and opens the
     * link, a screen path or a web address.
     */
    public static PendingIntent createContentIntent(String link) {
        Context context = MallcommApplication.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP hands the intent to a main screen already on top through onNewIntent instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_LINK, link);
        // The request code comes from the link, so notifications with different links keep
        // separate pending intents, while equal links share one whose extras FLAG_UPDATE_CURRENT
        // replaces; a null link uses code 0.
        return PendingIntent.getActivity(context, link != null ? link.hashCode() : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The app's store page, sent with staff invitations.
     */
    public static String getInviteLink() {
        // Built from the running package name, so each application id links to its own store page.
        return "https://play.google.com/store/apps/details?id=" + MallcommApplication.getAppContext().getPackageName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // A logged-out user sees the intro slider, which leads to login or registration.
        if (!MallcommApplication.isLoggedIn()) {
            showIntro();
            return;
        }

        setContentView(R.layout.activity_main);
        actionBarLogo = ThemeHelper.setupLogo(this, false);
        mainContainer = findViewById(R.id.mainContainer);
        contentContainer = findViewById(R.id.contentContainer);
        refreshIndicator = findViewById(R.id.refreshIndicator);

        // Right after a login the stored session is fresh, so the network round trip of retryLogin
        // is skipped.
        if (getIntent().getBooleanExtra(EXTRA_AFTER_LOGIN, false)) {
            showMainScreen();
        } else {
            retryLogin(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one showContent reads later, so a link that arrives
        // before content shows is kept until the bottom bar is ready; once content shows it is
        // handled at once.
        setIntent(intent);
        if (AccessGate.getInstance().isContentShown()) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (bottomBarManager != null) {
            bottomBarManager.release();
        }
        super.onDestroy();
    }

    /**
     * The scheduled tasks run on resume once content is shown.
     */
    @Override
    public boolean shouldRunOnResume(TaskScheduler.TaskType taskType) {
        // Every task type is held back until the gate has let the user in, so nothing scheduled
        // runs behind a policy prompt.
        return AccessGate.getInstance().isContentShown();
    }

    /**
     * A policy screen (request 200) left without accepting: the gate is asked again, so the screen
     * is not left empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When content is already shown the result is ignored, so a late result cannot restart the
        // gate over visible content.
        if (requestCode == 200 && resultCode != 1 && !AccessGate.getInstance().isContentShown()) {
            onPolicyHandled();
        }
    }

    @Override
    public void onBackPressed() {
        // navigationManager exists only once the bottom bar is set up; from then on it owns back
        // navigation, and before that the system default applies.
        if (navigationManager != null) {
            navigationManager.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The profile screen is saved from the action bar.
        if (activeFragment instanceof MyProfileFragment) {
            // This runs again after every invalidateOptionsMenu from setActiveFragment, so the
            // save action is present only while the profile screen is active.
            menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.action_save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save && activeFragment instanceof MyProfileFragment) {
            ((MyProfileFragment) activeFragment).saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // region Start and login

    private void showIntro() {
        Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
        startActivity(intent);
        // finish removes the main screen, so back from the slider does not return to an empty
        // launcher activity.
        finish();
    }

    /**
     * Re-authenticates the stored login; LoginTask then calls showMainScreen or showLoginScreen.
     */
    public void retryLogin(LoginTask.LoginCallback callback) {
        // The flag ties a network problem to start-up, which is when onNetworkIssue offers a
        // retry; the progress dialog stays up until one of the outcome methods dismisses it.
        authenticating = true;
        showProgressDialog();
        new AuthProfileTask(callback).execute();
    }

    /**
     * The login is valid: AccessGate decides what shows next.
     */
    public void showMainScreen() {
        authenticating = false;
        dismissProgressDialog();
        AccessGate.getInstance().enforceAccess(this);
    }

    public void showLoginScreen() {
        authenticating = false;
        dismissProgressDialog();
        Intent intent = new Intent(this, LoginActivity.class);
        // A cleared task keeps no screen of the rejected session behind the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * At start the user may retry or go on with the stored session.
     */
    public void onNetworkIssue() {
        dismissProgressDialog();
        // The flag is cleared before the dialog opens, so a second report while the dialog shows
        // does not open another. Retry sets the flag again, while cancel goes on to the gate with
        // the stored session and no re-authentication.
        if (authenticating && !isFinishing()) {
            authenticating = false;
            DialogHelper.showRetryDialog(this, new DialogHelper.RetryListener() {
                @Override
                public void onRetry() {
                    retryLogin(null);
                }

                @Override
                public void onCancel() {
                    showMainScreen();
                }
            });
        }
    }

    public void logout() {
        dismissProgressDialog();
        // LogoutActivity does the clearing and opens login once it starts; this screen finishes at
        // once.
        LogoutActivity.logout(this);
        finish();
    }

    /**
     * Fetches the profile again and saves it, then runs onDone on the main thread.
     */
    public void refreshAccount(final Runnable onDone) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (MallcommApplication.isLoggedIn()) {
                        ApiResult result = ApiCalls.ProfileApi.getProfile().await();
                        JSONObject json = result.getJson();
                        // The profile is saved only from a successful reply that contains results;
                        // a failed or partial reply keeps the stored login unchanged, and a
                        // logged-out user fetches nothing.
                        if (result.isSuccess() && json != null && json.has("results")) {
                            ProfileStore store = ProfileStore.getInstance();
                            new AppHelper().saveLogin(store.getEmail(), store.getPassword(), json.getJSONObject("results"));
                        }
                    }
                } catch (Exception e) {
                    // Errors are reported and swallowed, so onDone always runs on the main thread
                    // afterwards, whether or not the refresh worked.
                    MallcommApplication.reportException(e);
                }
                runOnUiThread(() -> {
                    if (onDone != null) onDone.run();
                });
            }
        }.start();
    }

    // endregion

    // region AccessGate

    /**
     * A policy prompt comes next: nothing of the content shows behind it.
     */
    public void prepareForPolicy() {
        dismissProgressDialog();
        // INVISIBLE rather than GONE keeps the container's place in the layout while the prompt
        // covers it; the view is null on the intro path.
        if (contentContainer != null) {
            contentContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A policy was accepted or put off: the gate is asked again.
     */
    public void onPolicyHandled() {
        if (!isFinishing()) {
            AccessGate.getInstance().enforceAccess(this);
        }
    }

    /**
     * The gate let the user in: the bottom bar is loaded and set up once (with the check for an
     * update prompt), then a pending notification intent is handled once the tab has selected its root.
     */
    public void showContent() {
        dismissProgressDialog();
        if (contentContainer != null) {
            // Made visible on every call, since a policy prompt may have hidden it after the bar
            // was built.
            contentContainer.setVisibility(View.VISIBLE);
        }
        // The centre's logo is known once the login is saved.
        if (actionBarLogo != null) {
            actionBarLogo.apply(this);
        }
        // bottomBarManager is set before the configuration loads, so a repeated gate pass, even
        // while the bar is still loading, returns here instead of building a second bar or
        // repeating the update check.
        if (bottomBarManager != null) {
            return;
        }
        bottomBarManager = new BottomBarManager();
        AppUpdateHelper.getInstance().checkForUpdate(this);
        BottomBarViewManager.getInstance().createTask(result -> {
            // The configuration arrives later, and a screen that is closing by then is not set up.
            if (isFinishing()) return;
            BottomBarConfig menu = (BottomBarConfig) result.getData();
            navigationManager = bottomBarManager.setup(this, mainContainer, menu);
            // The tab's transaction is posted, and its fragment selects its root (the dashboard) when
            // created: the intent's screen is opened after that, so that it stays on top.
            new Handler().post(() -> {
                getSupportFragmentManager().executePendingTransactions();
                // getIntent is read only now, so the latest intent that onNewIntent stored while
                // the bar was loading is the one handled.
                handleIntent(getIntent());
            });
        });
    }

    /**
     * Access was not granted (approval missing or trial over): the app closes.
     */
    public void onAccessDeclined() {
        finish();
    }

    // endregion

    // region Navigation

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        AppNotificationManager.getInstance().handleOpenIntent(this, intent);
        String link = intent.getStringExtra(EXTRA_LINK);
        if (link != null && link.length() > 0) {
            // The extra is removed before opening, so handling the same intent again, as after a
            // later gate pass, opens nothing twice. Any link starting with "http", https included,
            // opens in the web view; everything else is treated as a screen path.
            intent.removeExtra(EXTRA_LINK);
            if (link.startsWith("http")) {
                WebViewActivity.startWithUrl(this, link);
            } else {
                openScreen(link);
            }
        }
    }

    public void showHome() {
        if (navigationManager != null) {
            navigationManager.selectDashboard();
        }
    }

    /**
     * Selects the tab with this title, or the dashboard when no tab has it.
     */
    public void navigateTo(String title) {
        // When the bar is not ready, the title is null or no tab title matches exactly, control
        // falls through to showHome, which itself does nothing before navigation exists.
        if (navigationManager != null && bottomBarManager.getTabs() != null && title != null) {
            BottomBarConfig tabs = bottomBarManager.getTabs();
            for (int i = 0; i < tabs.size(); i++) {
                if (title.equals(tabs.get(i).getInfo().getTitle())) {
                    navigationManager.selectTabAt(i);
                    return;
                }
            }
        }
        showHome();
    }

    public void navigateTo(NavigationTarget target) {
        if (navigationManager != null && target != null) {
            navigationManager.selectTabAt(target.getPosition());
        }
    }

    /**
     * Selects the tab of this screen, or opens the screen in the current tab when no tab has it. A
     * link to a category ("picked/category/26") opens that category in the current tab.
     */
    public void openScreen(String apiPath) {
        String[] parts = apiPath.split("/");
        ApiPath path = ApiPath.fromString(parts[0]);
        // Worked example: "picked/category/26" splits into three parts, so categoryId is 26;
        // "events" gives one part and categoryId 0. NumberUtils.toInt turns a non-numeric third
        // part into 0, which then counts as no category.
        int categoryId = parts.length > 2 ? NumberUtils.toInt(parts[2]) : 0;
        // A disabled path, or navigation not yet set up, opens nothing at all.
        if (navigationManager == null || !path.isEnabled()) return;
        BottomBarConfig tabs = bottomBarManager.getTabs();
        // The tab search runs only when there is no category: a category link must open inside the
        // current tab even when a tab shows the same path, so for 26 the loop is skipped and
        // openTarget receives 26.
        for (int i = 0; categoryId == 0 && tabs != null && i < tabs.size(); i++) {
            if (tabs.get(i).definition.apiPath == path) {
                navigationManager.selectTabAt(i);
                return;
            }
        }
        path.openTarget(new NavigationTarget(), path.getTitle(), categoryId, 0);
    }

    /**
     * Shows the item in the target tab (the current one when null), in the fragment its type
     * calls for.
     */
    public void openStreamItem(String act, StreamItem item, NavigationTarget target) {
        // The item's type picks the fragment class; act becomes its subtitle, which
        // setActiveFragment shows as the title once the fragment is added.
        MallcommFragment fragment = ItemPagerAdapter.createFragment(item);
        fragment.setSubtitle(act);
        (target != null ? target : new NavigationTarget()).attachTo(fragment);
    }

    /**
     * The screen shown in the current tab; the title follows it.
     */
    public void setActiveFragment(MallcommFragment fragment) {
        activeFragment = fragment;
        if (fragment != null && getSupportActionBar() != null) {
            // A fragment whose transaction is still pending is not created yet: the tab's title
            // until the transaction has run, then its own.
            String title = fragment.isAdded() ? fragment.getSubtitle() : null;
            if (title == null || title.length() == 0) {
                title = getCurrentTabTitle();
            }
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
            if (!fragment.isAdded()) {
                // One re-check is posted: if this fragment is still the active one and has been
                // added by then, the method runs again to show the fragment's own title. A
                // fragment replaced in the meantime is left alone, and since the re-run happens
                // only when the fragment is added, no further post follows.
                getWindow().getDecorView().post(() -> {
                    if (fragment == activeFragment && fragment.isAdded()) setActiveFragment(fragment);
                });
            }
        }
        invalidateOptionsMenu();
    }

    private String getCurrentTabTitle() {
        if (navigationManager == null || bottomBarManager.getTabs() == null) return null;
        int position = navigationManager.getPosition();
        BottomBarConfig tabs = bottomBarManager.getTabs();
        if (position >= 0 && position < tabs.size()) {
            return tabs.get(position).getInfo().getTitle();
        }
        return null;
    }

    /**
     * A screen of a category may open only while the user may view that category. Screens without
     * a category always open.
     */
    public boolean canOpen(CategoryInfo info) {
        // Worked cases: null info or categoryId 0 opens; an id that CategoryManager does not know
        // (null category) also opens; a known category opens only when permissionToView is set.
        if (info == null || info.categoryId <= 0) {
            return true;
        }
        Category category = CategoryManager.getInstance().getCategory(info.categoryId);
        return category == null || category.permissionToView;
    }

    private TabFragment getTabFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        return fragment instanceof TabFragment ? (TabFragment) fragment : null;
    }

    // endregion

    // region Indicators and callbacks

    public void showRefreshIndicator() {
        if (refreshIndicator != null) {
            refreshIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void hideRefreshIndicator() {
        if (refreshIndicator != null) {
            refreshIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The keyboard came up: the bottom bar makes room for it.
     */
    public void showKeyboard() {
        // Both managers must exist, because the bar can only be hidden once it has been set up
        // from the loaded configuration.
        if (bottomBarManager != null && navigationManager != null) {
            bottomBarManager.hideIfVisible();
        }
    }

    /**
     * The keyboard went away: the bottom bar comes back.
     */
    public void hideKeyboard() {
        if (bottomBarManager != null && navigationManager != null) {
            bottomBarManager.showIfHidden();
        }
    }

    public void refreshBadges() {
        TabFragment tab = getTabFragment();
        if (tab != null) {
            tab.onBadgeUpdated();
        }
    }

    /**
     * A star was toggled. The favourites list reads the stars anew each time it is shown.
     */
    public void onFavouritesChanged() {
    }

    /**
     * A push was stored and its notification posted. The open screen is left as it is (a
     * document screen's onDataChanged would share its document).
     */
    public void onNotificationPosted() {
    }

    /**
     * The avatar changed on the server: the profile screen or the More menu header shows it anew.
     */
    public void refreshAvatar() {
        // Only these two screen types are updated; with any other active screen nothing happens
        // here.
        if (activeFragment instanceof MyProfileFragment) {
            ((MyProfileFragment) activeFragment).loadAvatar();
        } else if (activeFragment instanceof MoreMenuFragment) {
            ((MoreMenuFragment) activeFragment).refreshProfileAvatar();
        }
    }

    public void showCaptureFailed() {
        Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
    }

    public void showImageNotFound() {
        Toast.makeText(this, R.string.image_not_found, Toast.LENGTH_SHORT).show();
    }

    // endregion
}
