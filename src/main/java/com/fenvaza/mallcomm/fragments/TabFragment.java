/*
 * Hosts one tab's stack of screens in its own child FragmentManager. changeFragment saves the
 * current child's state and posts a transaction. That transaction replaces the home container,
 * pushes a back-stack entry named and tagged with the screen name, and records the new child here
 * and in MainActivity. getTopFragment finds the top entry's fragment by that tag, and
 * isHeaderHidden uses it to act on back presses by popping the stack. setMenuChild and setTabIndex
 * must be called before onCreate, which asks the menu child to select its target for this tab.
 */
package com.fenvaza.mallcomm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;
import com.fenvaza.mallcomm.data.model.menu.MenuChild;
import com.fenvaza.mallcomm.profile.MyProfileFragment;
import com.fenvaza.mallcomm.moremenu.MoreMenuFragment;
import com.fenvaza.mallcomm.oneview.R;

public class TabFragment extends MallcommFragment {

    /**
     * Menu entry behind this tab, supplying its title and category info; set only through
     * setMenuChild.
     */
    private MenuChild menuChild;
    /**
     * Child manager taken in onAttach; until then changeFragment and getTopFragment do nothing
     * beyond logging.
     */
    private FragmentManager fragmentManager;
    /**
     * Child shown last; it changes when a posted transaction runs or when isHeaderHidden pops
     * back.
     */
    private MallcommFragment currentFragment;
    private static String TAG = "TabFragment";
    private int tabIndex;

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public CategoryInfo getCategoryInfo() {
        if (this.menuChild != null) {
            return this.menuChild.getInfo();
        } else {
            return null;
        }
    }

    @Override
    public String getSubtitle() {
        // Empty string rather than null when no menu child was set.
        String subtitle = "";
        if (this.menuChild != null) {
            subtitle = this.menuChild.getInfo().getTitle();
        }
        return subtitle;
    }


    /**
     * True if the current child hides its header. Otherwise, if getBackStackEntryCount() is 1 or less, this returns
     * false without changing anything. Above 1, it calls popBackStack, then adopts the new top entry as the
     * current child and the activity's active fragment, returning true if one is found.
     */
    @Override
    public boolean isHeaderHidden() {
        if (currentFragment != null) {
            if (currentFragment.isHeaderHidden()) {
                return true;
            }
        }
        MallcommFragment topFragment = getTopFragment();
        if (topFragment != null) {
            log("BACK before: " + topFragment.getScreenName());
        }
        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            } else {
                // One or no entries leaves the root screen in place, so the back press is not
                // handled here.
                return false;
            }
        }

        MallcommFragment topFragment2 = getTopFragment();
        if (topFragment2 != null) {
            currentFragment = topFragment2;
            //set it also to activity pointer
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.setActiveFragment(topFragment2);
            }
            log("BACK after: " + topFragment2.getScreenName());
            return true;
        }
        return false;
    }

    @Override
    public void onBadgeUpdated() {
        super.onBadgeUpdated();
        if (currentFragment != null) {
            currentFragment.onBadgeUpdated();
        }
    }

    @Override
    public boolean hasCustomActionBar() {
        if (currentFragment != null) {
            return currentFragment.hasCustomActionBar();
        }
        return false;
    }

    public void log(String message) {
        Logger.debug(TAG, message);
    }

    public boolean hasBackStack() {
        // Same threshold as isHeaderHidden, which pops only above one entry.
        return fragmentManager != null && fragmentManager.getBackStackEntryCount() > 1;
    }

    public synchronized void changeFragment(MallcommFragment fragment) {
        log("change fragment to: " + (fragment == null ? "(null)" : fragment.getScreenName()));
        if (fragmentManager == null) {
            log("fragment manager is null");
            return;
        }

        // Logged-out users get an EmptyFragment for every screen except the more menu and the
        // profile, including a null argument, since null is an instance of neither.
        if (!ProfileHelper.getInstance().isLoggedIn()) {
            if (!(fragment instanceof MoreMenuFragment) && !(fragment instanceof MyProfileFragment)) {
                fragment = new EmptyFragment();
            }
        }

        if (fragment != null) {
            saveState();
            MallcommFragment nextFragment = fragment;
            // The transaction runs later from this thread's message queue, so currentFragment and
            // the activity's active fragment keep the old screen until it does.
            new Handler().post(() -> {
                log("Fragment transaction for: " + nextFragment.getScreenName());
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The tag and the back-stack name are both the screen name, which getTopFragment
                // needs in order to find the fragment again.
                transaction.replace(R.id.home_container, nextFragment, nextFragment.getScreenName());
                transaction.addToBackStack(nextFragment.getScreenName());
                transaction.commit();
                log("Fragment transaction committed for : " + nextFragment.getScreenName());
                currentFragment = nextFragment;
                //set it also to activity pointer
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.setActiveFragment(nextFragment);
                }
                log("Change fragment completed for: " + currentFragment.getScreenName());
            });
        } else {
            Logger.error(TAG, "Fragment is null");
        }
    }

    public MallcommFragment getTopFragment() {
        MallcommFragment fragment = null;
        if (fragmentManager != null) {
            // With an empty stack or no manager the result is null.
            if (fragmentManager.getBackStackEntryCount() > 0) {

                // The top entry is index getBackStackEntryCount() - 1. The cast assumes every stacked fragment is a
                // MallcommFragment.
                FragmentManager.BackStackEntry fragmentEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                log("BACK: " + fragmentEntry.getName());
                fragment = (MallcommFragment) fragmentManager.findFragmentByTag(fragmentEntry.getName());
            }
        } else {
            log("BACK: Manager is null!!!");
        }

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentManager = getChildFragmentManager();
    }

    public void saveState() {
        if (currentFragment != null) {
            log("saveState, call onSaveInstanceState() for: " + currentFragment.getScreenName());
            // The bundle is discarded; the call only lets the child keep its own state, as
            // WebViewFragment does with its helper.
            currentFragment.onSaveInstanceState(new Bundle());
        } else {
            log("saveState, currentFragment == null!!!");
        }
    }

    public void setMenuChild(MenuChild menuChild) {
        // A null menu child keeps whatever was set before.
        if (menuChild != null) {
            this.menuChild = menuChild;
        } else {
            Logger.warning(TAG, "We have TabFragment without MenuChild!!!");
        }
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("TABS", "onCreate");
        if (menuChild != null) {
            Logger.debug("TABS", "DO ACTION");
            // Runs only if setMenuChild came first, and passes the tab index set by setTabIndex.
            menuChild.select(new NavigationTarget((tabIndex)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean canShortRefresh() {
        // Neither refresh kind is offered by the tab itself.
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }
}
