/*
 * Enumerates the screens navigation can open, each with a config path and a display title.
 * fromString maps config text to a constant, and createFragment builds the screen's fragment.
 * openTarget either attaches that fragment to a NavigationTarget or, for PICKED, opens a stream or
 * category through AppHelper. NULL stands for any unknown or missing type: it is disabled, has no
 * fragment and cannot be opened.
 */
package com.fenvaza.mallcomm.data.model.navigation;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.contacts.ContactsFragment;
import com.fenvaza.mallcomm.dashboard.DashboardFragment;
import com.fenvaza.mallcomm.dashboard2.DashboardPlusFragment;
import com.fenvaza.mallcomm.feed.FavouritesFragment;
import com.fenvaza.mallcomm.feed.NotificationsFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.SettingsFragment;
import com.fenvaza.mallcomm.moremenu.MoreMenuFragment;
import com.fenvaza.mallcomm.profile.MyProfileFragment;
import com.fenvaza.mallcomm.search.SearchFragment;

/**
 * The screens a tab, a menu entry or a dashboard tile can open. The path is the screen's name in
 * analytics and in the config JSON ("type"); the title is its readable name.
 */
public enum ApiPath {
    HOME("home", "Home"),
    PICKED("picked", "Picked"),
    DASHBOARD_PLUS("dashboard_plus", "Dashboard"),
    NOTIFICATIONS("notifications", "Notifications"),
    SEARCH("search", "Search"),
    SETTINGS("settings", "Settings"),
    FAVOURITES("favourites", "Favourites"),
    MY_PROFILE("my_profile", "My Profile"),
    MORE_MENU("more_menu", "More Menu"),
    INVITE_BY_CONTACTS("invite_by_contacts", "Invite by Contacts"),
    /**
     * fromString skips NULL when matching, so its empty path is never matched; NULL is only ever
     * returned as the fallback.
     */
    NULL("", "");

    private final String path;
    private final String title;

    ApiPath(String path, String title) {
        this.path = path;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Matches the constant name ("MY_PROFILE") or the path ("my_profile"), ignoring case. Anything
     * else, null included, is NULL.
     */
    public static ApiPath fromString(String text) {
        if (text != null) {
            // Surrounding whitespace is dropped, so " My_Profile " matches MY_PROFILE by its
            // constant name and "my_profile" matches it by its path.
            String key = text.trim();
            for (ApiPath value : values()) {
                if (value != NULL && (value.name().equalsIgnoreCase(key) || value.path.equalsIgnoreCase(key))) {
                    return value;
                }
            }
        }
        return NULL;
    }

    public boolean isDashboard() {
        return this == HOME || this == DASHBOARD_PLUS;
    }

    public boolean isEnabled() {
        return this != NULL;
    }

    /**
     * The tab that shows this screen (position 0 when no tab has it).
     */
    public NavigationTarget getNavigationTarget() {
        return new NavigationTarget(this);
    }

    /**
     * Opens this screen in the given tab. PICKED opens the stream when one is given, else the
     * category; the others show their fragment in the tab. Returns false when nothing was opened.
     */
    public boolean openTarget(NavigationTarget target, String title, int categoryId, int streamId) {
        if (this == PICKED) {
            // A stream id wins over a category id: streamId 5 with categoryId 3 opens the stream,
            // and the result of that call is returned as is.
            if (streamId > 0) {
                return AppHelper.openStreamInActivity(title, streamId, target);
            }
            // Opening a category is always reported as success, as the call returns nothing to
            // check.
            if (categoryId > 0) {
                AppHelper.openCategoryById(MainActivity.getContext(), title, categoryId, target);
                return true;
            }
            // With both ids 0 or negative there is nothing to open.
            return false;
        }
        // Every other constant goes through createFragment; NULL gets null there and so returns
        // false without touching the target.
        MallcommFragment fragment = createFragment(title);
        if (fragment == null) {
            return false;
        }
        target.attachTo(fragment);
        return true;
    }

    /**
     * The fragment that shows this screen, or null for PICKED and NULL.
     */
    public MallcommFragment createFragment(String title) {
        switch (this) {
            case HOME:
                return new DashboardFragment();
            case DASHBOARD_PLUS:
                return new DashboardPlusFragment();
            case NOTIFICATIONS:
                return new NotificationsFragment();
            case SEARCH:
                // SEARCH is the only screen that receives the title.
                return SearchFragment.newInstance(title);
            case SETTINGS:
                return new SettingsFragment();
            case FAVOURITES:
                return new FavouritesFragment();
            case MY_PROFILE:
                return new MyProfileFragment();
            case MORE_MENU:
                return new MoreMenuFragment();
            case INVITE_BY_CONTACTS:
                return new ContactsFragment();
            default:
                return null;
        }
    }
}
