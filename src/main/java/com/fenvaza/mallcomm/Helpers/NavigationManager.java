/*
 * Runs the app's tab navigation. It is a singleton, replaced on each init, that holds one
 * TabFragment per tab and a short history of visited positions. BottomBarManager registers tabs in
 * index order. selectTab and forceSelectTab go through navigateToTab, which updates
 * currentPosition and history, gets or rebuilds the tab's fragment and shows it with a fragment
 * transaction. Tab fragments are held through weak references, so a collected or dropped one is
 * rebuilt from its stored MenuChild. goBack and selectTabAt act through the bottom bar instead of
 * switching fragments directly.
 */
package com.fenvaza.mallcomm.Helpers;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.TabFragment;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.menu.MenuChild;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NavigationManager {
    /**
     * getInstance returns null until init has been called once.
     */
    private static NavigationManager instance;

    /**
     * -1 until the first navigation. It is also the position whose fragment navigateToTab shows.
     */
    private int currentPosition;
    private TabFragment currentFragment;
    /**
     * Oldest first, capped at 11 entries by pushHistory.
     */
    private List<Integer> history;
    /**
     * Holds both directions in one map: each tab type maps to its index, and each index maps to
     * its type. navigateToTab reads it by position.
     */
    private HashMap<Integer, Integer> tabIndexMap;
    private HashMap<ApiPath, Integer> tabTypeToPosition;
    private BottomBarManager bottomBarManager;
    private ArrayList<MenuChild> tabs;
    /**
     * Kept parallel to tabs by index; weak entries let an unused tab fragment be
     * garbage-collected.
     */
    private ArrayList<WeakReference<TabFragment>> fragments;

    private NavigationManager(BottomBarManager bottomBarManager) {
        currentPosition = -1;
        this.history = new LinkedList<>();
        tabIndexMap = new HashMap<>();
        tabTypeToPosition = new HashMap<>();
        tabs = new ArrayList<>();
        fragments = new ArrayList<>();
        this.bottomBarManager = bottomBarManager;
    }

    /**
     * Does nothing without a MainActivity, for a null fragment, or for the fragment already
     * current. The outgoing fragment saves its state at once, but the transaction is posted to run
     * later.
     */
    private synchronized void showFragment(final TabFragment fragment) {
        final MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;

        if (currentFragment == fragment)
            Logger.warning("NavigationManager", "TabFragment already open.");
        else if (fragment == null)
            Logger.warning("NavigationManager", "Someone was trying to open null fragment.");
        else {
            Logger.debug("NavigationManager", "TabFragment changing to: " + fragment.getScreenName());

            if (currentFragment != null) {
                Logger.debug("NavigationManager", "TabFragment save sate of: " + currentFragment.getScreenName());
                currentFragment.onSaveInstanceState(new Bundle());
                currentFragment.saveState();
            }

            // new Handler() binds to the calling thread's looper. currentFragment only changes
            // when the runnable runs, so a second call made before then is still compared against
            // the old fragment.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // currentPosition is read when the runnable runs, not when it is posted.
                    // Example: position 2 and screen name "News" give the tag "2:News", which is
                    // also used as the back-stack name.
                    final String tag = currentPosition + ":" + fragment.getScreenName();
                    Logger.debug("NavigationManager", "TabFragment history tag with position: " + tag);
                    fragment.setTag(tag);

                    FragmentTransaction transaction = activity
                            .getSupportFragmentManager()
                            .beginTransaction();

                    transaction.replace(R.id.contentContainer, fragment, fragment.getScreenName());

                    transaction.addToBackStack(fragment.getTag());
                    transaction.commit();

                    currentFragment = fragment;
                    activity.setActiveFragment(fragment.getTopFragment());
                }
            });

        }
    }

    public static synchronized NavigationManager getInstance() {
        return instance;
    }

    public static synchronized NavigationManager init(BottomBarManager bottomBarManager) {
        instance = new NavigationManager(bottomBarManager);
        return instance;
    }

    private TabFragment getOrCreateFragment(int position, boolean force) {
        // A position outside the registered tabs makes ArrayList.get throw
        // IndexOutOfBoundsException; a null entry returns null.
        if (fragments.get(position) == null) {
            // No Weak Ref
            return null;
        }

        TabFragment fragment = fragments.get(position).get();
        // A cleared reference, whether collected or cleared by popTab, is rebuilt. Forcing also
        // rebuilds, unless the fragment has a custom action bar.
        if (fragment == null) {
            return createFragment(position);
        } else if (force && !fragment.hasCustomActionBar()) {
            return createFragment(position);
        }
        return fragment;
    }

    private void navigateToTab(int position, boolean force) {
        Integer index = tabIndexMap.get(position);
        // Reads as (index != null && pushHistory(index)) || force. pushHistory runs only for a
        // known position, and force shows the fragment at currentPosition even when the position
        // is unchanged or unknown.
        if (index != null && pushHistory(index) || force) {

            // Uses currentPosition, which pushHistory has just set to the mapped value rather than
            // the raw argument.
            TabFragment fragment = getOrCreateFragment(currentPosition, force);
            showFragment(fragment);

            TaskScheduler.runIfDue(TaskScheduler.TaskType.AppAlertsTask, MainActivity.getInstance());
            AccessGate.getInstance().onStartCheck();
        }
    }

    private TabFragment createFragment(int position) {
        // Removing and then inserting at the same index keeps fragments aligned with tabs.
        fragments.remove(position);
        TabFragment fragment = new TabFragment();
        fragment.setTabIndex(position);
        fragment.setMenuChild(tabs.get(position));
        fragments.add(position, new WeakReference<>(fragment));
        return fragment;
    }

    private boolean pushHistory(int position) {
        // Returns false for the current position, so re-selecting a tab records nothing and,
        // unless forced, shows nothing.
        if (currentPosition != position) {
            currentPosition = position;
            // The oldest entry is dropped once more than 10 are held, so the list tops out at 11:
            // at size 11, one is removed and one is added.
            if (history.size() > 10) {
                history.remove(0);
            }
            history.add(position);
            return true;
        }
        return false;
    }

    public boolean isTabFragmentBusy() {
        if (currentFragment != null) {
            // True when the current tab fragment reports a back stack of its own; false before any
            // tab has been shown.
            return currentFragment.hasBackStack();
        }
        return false;
    }

    public void changeFragment(int position, MallcommFragment newFragment) {
        Logger.debug("Target", "Try to change fragment in Tab: " + position + " with Fragment: " + newFragment.getScreenName());

        // May build a replacement TabFragment if the cached one was collected; that new fragment
        // receives newFragment but is not shown here.
        TabFragment fragment = getOrCreateFragment(position, false);
        if (fragment != null) {
            fragment.changeFragment(newFragment);
        } else {
            Logger.debug("Target", "Couldn't find TabFragment for positions: " + position);
        }
    }

    public void registerTab(int tabType, int tabIndex, MenuChild item) {
        Logger.debug("", "Configure TabFragment[" + tabIndex + "]: " + tabType);
        tabIndexMap.put(tabType, tabIndex);
        tabIndexMap.put(tabIndex, tabType);
        // A later registration with the same apiPath overwrites the position, so getPositionFor
        // returns the last one.
        tabTypeToPosition.put(item.definition.apiPath, tabIndex);

        TabFragment fragment = new TabFragment();
        fragment.setTabIndex(tabIndex);
        fragment.setMenuChild(item);
        fragments.add(new WeakReference<>(fragment));

        // The insert at tabIndex and the append to fragments assume calls in ascending order
        // starting at 0. Out of that order, the insert can throw, or the two lists stop matching.
        tabs.add(tabIndex, item);
    }

    public ApiPath getTabType(int position) {
        // Positions at or beyond the tab count give ApiPath.NULL.
        if (tabs != null && tabs.size() > position) {
            MenuChild item = tabs.get(position);
            if (item != null) {
                return item.definition.apiPath;
            }
        }
        return ApiPath.NULL;
    }

    public int getPosition() {
        return currentPosition;
    }

    public int getDashboardPosition() {
        for (int i = 0; i < tabs.size(); ++i) {
            // The first tab whose path is a dashboard wins.
            if (tabs.get(i).definition.apiPath.isDashboard()) return i;
        }

        // Without a dashboard tab, the error is reported and position 0 is used instead.
        MallcommApplication.reportException(new Error("App has no dashboard"));
        return 0;
    }

    /**
     * offset counts back from the newest entry. 0 gives the latest, -1 the one before. With history
     * [2,0,3], offset -1 gives 0. Out of range gives -1.
     */
    public int getHistoryEntry(int offset) {
        int index = history.size() - 1 + offset;
        if (index >= 0 && index <= history.size() - 1) {
            return history.get(index);
        } else {
            return -1;
        }
    }

    public int getPositionFor(ApiPath apiPath) {
        if (tabTypeToPosition != null && tabTypeToPosition.containsKey(apiPath)) {
            return tabTypeToPosition.get(apiPath);
        } else {
            // Unknown paths fall back to position 0, the same as the first tab.
            return 0;
        }
    }

    public void selectTab(int position) {
        navigateToTab(position, false);
    }

    public void goBack() {
        Logger.debug("NavigationManager", "go back");
        // A hidden header stops goBack here. Otherwise the exit dialog appears on the dashboard,
        // and any other tab asks the bottom bar to select the dashboard.
        if (currentFragment != null && currentFragment.isHeaderHidden()) {
            return;
        }

        Logger.warning("NavigationManager", "No more fragments in the history.");
        int dashboardPosition = getDashboardPosition();
        if (dashboardPosition == currentPosition) {
            DialogHelper.showExitDialog(MainActivity.getInstance());
        } else {
            bottomBarManager.selectTab(dashboardPosition);
        }
    }

    public void forceSelectTab(int position) {
        navigateToTab(position, true);
    }

    public boolean popTab(int position) {
        if (currentPosition == position && currentFragment != null && currentFragment.getTopFragment() == null) {
            // Drop the cached tab fragment and go back
            fragments.get(position).clear();
            goBack();
            return true;
        }
        return false;
    }

    public NavigationTarget selectDashboard() {
        return selectTabAt(getDashboardPosition());
    }

    /**
     * Skips negative positions and the current position, but still returns a NavigationTarget for the
     * requested position.
     */
    public NavigationTarget selectTabAt(int position) {
        if (position >= 0 && position != currentPosition && bottomBarManager != null) {
            // delegate to handle tab reselection
            bottomBarManager.selectTab(position);
        }
        return new NavigationTarget(position);
    }
}
