/*
 * Base for the app's screens that keeps a log tag, a subtitle and a navigation target, and logs
 * each lifecycle step under that tag. On resume it applies getSoftInputMode to a BaseActivity
 * host's window. setupSwipeRefresh routes short and long pull gestures to onShortRefresh and
 * onLongRefresh according to canShortRefresh and canLongRefresh. startRefreshing and
 * stopRefreshing drive either the swipe layout or MainActivity's indicator. Once the activity is
 * created, a screen whose category MainActivity can't open is sent home or to its subtitle.
 */
package com.fenvaza.mallcomm.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment2;
import com.fenvaza.mallcomm.ItemActivity.NormalItemFragment;
import com.fenvaza.mallcomm.ItemActivity.WebItemFragment;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.views.LongSwipeRefreshLayout;

public abstract class MallcommFragment extends Fragment {
    /**
     * Used only as a prefix in lifecycle log lines; starting it as empty keeps "null" out of those
     * lines until setTag runs.
     */
    private String tag = "";
    private String subtitle;
    private NavigationTarget navigationTarget;
    public abstract String getScreenName();
    /**
     * Stays null until setupSwipeRefresh finds a swipeRefreshLayout view; while it is null,
     * refresh indicator calls go to MainActivity instead.
     */
    public LongSwipeRefreshLayout swipeLayout = null;

    /**
     * Subclasses override this to change how the window reacts to the keyboard; onResume applies
     * it to the host window each time the fragment resumes.
     */
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("MallcommFragment", tag + ".onResume()");

        // Null when the fragment is detached or its host isn't a BaseActivity, in which case the
        // window mode is left unchanged.
        Activity activity = this.getHostActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(this.getSoftInputMode());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.debug("MallcommFragment", tag + ".onSaveInstanceState()");
    }

    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug("MallcommFragment", tag + ".onStart()");
    }

    public boolean isFullscreen() {
        return false;
    }

    public BaseActivity getHostActivity() {
        final Activity activity = this.getActivity();
        if (activity instanceof BaseActivity) {
            return (BaseActivity)activity;
        } else {
            return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.debug("MallcommFragment", tag + ".onStop()");
    }

    /**
     * Null when no navigation target has been set.
     */
    public CategoryInfo getCategoryInfo() {
        if (navigationTarget == null) {
            return null;
        }
        return navigationTarget.getCategoryInfo();
    }

    public NavigationTarget getNavigationTarget() {
        return navigationTarget;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasCustomActionBar() {
        return false;
    }

    public boolean isRefreshable() {
        return true;
    }

    /**
     * Call with the fragment's inflated root view; if it has no swipeRefreshLayout child, no
     * gestures are wired and swipeLayout stays null.
     */
    public void setupSwipeRefresh(View view) {
        this.swipeLayout = view.findViewById(R.id.swipeRefreshLayout);
        if (this.swipeLayout != null) {
            this.swipeLayout.setOnRefreshListener(new LongSwipeRefreshLayout.RefreshListener() {
                @Override
                public void onShortRefresh() {
                    // A short pull falls back to the long refresh when a short one isn't allowed;
                    // if neither is allowed, the indicator is stopped so it doesn't keep spinning.
                    if (canShortRefresh()) {
                        MallcommFragment.this.onShortRefresh();
                    }
                    else {
                        Logger.error("MallcommFragment", "Someone is trying to use pull down refresh (SHORT) on not refreshable list!");

                        // Try to use long refresh instead
                        if (canLongRefresh()) {
                            MallcommFragment.this.onLongRefresh();
                        }
                        else {
                            Logger.warning("MallcommFragment", "Someone is trying to use pull down refresh (LONG) on not refreshable list!");
                            // Stop refreshing animation
                            MallcommFragment.this.stopRefreshing();
                        }

                    }
                }

                @Override
                public void onLongRefresh() {
                    // A long pull never falls back to the short refresh.
                    if (canLongRefresh()) {
                        MallcommFragment.this.onLongRefresh();
                    }
                    else {
                        Logger.warning("MallcommFragment", "Someone is trying to use pull down refresh on not refreshable list!");
                        // Stop refreshing animation
                        MallcommFragment.this.stopRefreshing();
                    }
                }
            });
        }
    }

    public abstract boolean canShortRefresh();

    public abstract boolean canLongRefresh();

    /**
     * Called on a short pull-down refresh.
     */
    public void onShortRefresh() {
    }

    public void checkBadging() {
        // Counts are fetched only when badging is on, AccessGate reports content as shown and the
        // fragment has an activity; onBadgeUpdated runs when the fetch completes.
        if (MallcommApplication.isBadgingEnabled()  &&
                AccessGate.getInstance().isContentShown() &&
                this.getActivity() != null) {
            BadgeManager.fetchCountsAsync(this.getActivity(), new BadgeManager.Callback() {
                @Override
                public void onComplete() {
                    onBadgeUpdated();
                }
            });
        }
    }

    /**
     * Called on a long pull-down refresh, or on a short one this fragment can't handle.
     */
    public void onLongRefresh() {
    }

    /**
     * Empty hook for subclasses to override; checkBadging's callback calls it once badge counts
     * have been fetched.
     */
    public void onBadgeUpdated() {

    }

    public void onDataChanged() {
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNavigationTarget(NavigationTarget navigationTarget) {
        this.navigationTarget = navigationTarget;
    }

    /**
     * Uses the swipe layout's indicator when there is one, else MainActivity's, and does nothing
     * if neither exists; stopRefreshing mirrors this.
     */
    public void startRefreshing() {
        Logger.debug("MallcommFragment", "startRefreshing");

        if (swipeLayout != null) {
            swipeLayout.showRefreshing();
        }
        else {
            MainActivity mActivity = MainActivity.getInstance();
            if (mActivity != null) {
                mActivity.showRefreshIndicator();
            }
        }
    }

    public void stopRefreshing() {
        Logger.debug("MallcommFragment", "stopRefreshing");

        if (swipeLayout != null) {
            swipeLayout.hideRefreshing();
        }
        else {
            MainActivity mActivity = MainActivity.getInstance();
            if (mActivity != null) {
                mActivity.hideRefreshIndicator();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Redirects away right after the activity is created when MainActivity reports it can't
        // open this screen's category.
        MainActivity mActivity = MainActivity.getInstance();
        // getCategoryInfo may be null here when no navigation target is set.
        if (mActivity != null && !mActivity.canOpen(getCategoryInfo())) {
            if (this instanceof TabFragment ||
                    this instanceof NormalItemFragment ||
                    this instanceof WebItemFragment ||
                    this instanceof DocumentItemFragment2) {
                // For a TabFragment, a root screen goes home, and other screens navigate to the
                // subtitle only when it is non-null. Item fragments navigate only when they are
                // not root and have a navigation target, so a root item fragment is left as is.
                if (!(this instanceof NormalItemFragment ||
                        this instanceof WebItemFragment ||
                        this instanceof DocumentItemFragment2)) {
                    // TabFragment
                    if (this.isRootScreen()) {
                        mActivity.showHome();
                    }
                    else {
                        if (this.getSubtitle() != null) {
                            mActivity.navigateTo(getSubtitle());
                        }
                    }
                }
                else if (!this.isRootScreen() && navigationTarget != null) {
                    mActivity.navigateTo(getSubtitle());
                }
            }
            else {
                // Any other fragment goes home when it is a root screen; otherwise it navigates to
                // its subtitle even when that subtitle is null, e.g. an EmptyFragment whose title
                // was never set passes null.
                if (this.isRootScreen()) {
                    mActivity.showHome();
                }
                else {
                    mActivity.navigateTo(getSubtitle());
                }

            }
        }
    }

    /**
     * A root screen that can't be opened shows the home page instead.
     */
    public boolean isRootScreen() {
        return false;
    }

    public boolean isHeaderHidden() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("MallcommFragment", tag + ".onPause()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Does nothing until setupSwipeRefresh has found a layout.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (swipeLayout != null) {
            swipeLayout.setEnabled(enabled);
        }
    }
}
