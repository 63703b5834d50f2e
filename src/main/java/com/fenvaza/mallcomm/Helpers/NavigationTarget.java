/*
 * Names a tab position in the app's tab navigation and acts on it through the NavigationManager
 * singleton. It can attach fragments to that tab, check whether the tab's type is enabled, and go
 * back to an earlier tab. A target passes between activities as an int extra, written by writeTo
 * and read by fromIntent. Every method copes with a missing manager by falling back to position 0
 * or doing nothing.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Intent;
import android.os.Bundle;

import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;
import com.fenvaza.mallcomm.fragments.MallcommFragment;

public class NavigationTarget {

    private static String KEY_TAB_POSITION = "target.tabPosition";

    private int position;
    private CategoryInfo categoryInfo;

    public NavigationTarget(int position) {
	this.position = position;
    }

    public NavigationTarget() {
	NavigationManager manager = NavigationManager.getInstance();
	if (manager != null) {
	    position = manager.getPosition();
	} else {
	    position = 0;
	}
    }

    /**
     * Returns null when there is no intent, no extras or no key, or when reading fails, so callers
     * must check for null.
     */
    public static NavigationTarget fromIntent(Intent data) {
	if (data != null) {
	    return fromBundle(data.getExtras());
	}
	return null;
    }

    private static NavigationTarget fromBundle(Bundle bundle) {
	try {
	    if (bundle != null && bundle.containsKey(KEY_TAB_POSITION)) {
		int pos = bundle.getInt(KEY_TAB_POSITION);
		return new NavigationTarget(pos);
	    }
	} catch (Exception ex) {

	}
	return null;
    }

    public CategoryInfo getCategoryInfo() {
	return categoryInfo;
    }

    public int getPosition() {
	return position;
    }

    public boolean isActive() {
	NavigationManager manager = NavigationManager.getInstance();
	if (manager != null) {
	    return manager.getTabType(position).isEnabled();
	}
	// Without a manager, every tab counts as active.
	return true;
    }

    public void goBack() {
	NavigationManager manager = NavigationManager.getInstance();
	if (manager != null) {
	    if (manager.popTab(position)) {
		// Runs only when popTab returns true. If the history entry at -1 is this tab itself, the
		// entry at -2 is selected instead.
		int historyTabId = manager.getHistoryEntry(-1);
		historyTabId = (historyTabId == position) ? manager.getHistoryEntry(-2) : historyTabId;
		manager.selectTabAt(historyTabId);
	    }
	}

    }

    public void setCategoryInfo(CategoryInfo categoryInfo) {
	this.categoryInfo = categoryInfo;
    }

    public void attachTo(MallcommFragment fragment) {
	NavigationManager manager = NavigationManager.getInstance();
	// The fragment gets the target even when there is no manager; in that case it is never placed
	// and only an error is logged.
	fragment.setNavigationTarget(this);
	if (manager != null) {
	    manager.changeFragment(position, fragment);
	} else {
	    Logger.error("Target", "Try to upload fragment, when NavigationManager is null.");
	}
    }

    public void writeTo(final Intent intent) {
	intent.putExtra(KEY_TAB_POSITION, position);
    }

    public NavigationTarget(final ApiPath apiPath) {
	NavigationManager manager = NavigationManager.getInstance();
	if (manager != null) {
	    position = manager.getPositionFor(apiPath);
	} else {
	    position = 0;
	}
    }
}
