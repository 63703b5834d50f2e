/*
 * setup is the entry point. It replaces any view tagged "BottomBar" in the container with a new
 * TabBarView, creates a fresh NavigationManager, registers each tab with it and forwards tab bar
 * selections to it. Visibility follows the tab count: a bar with at most one tab is hidden. hide
 * and show also move the bottom margin of the contentContainer view, so content is neither covered
 * by the bar nor left with a gap. showIfHidden and hideIfVisible read tabBar without a null check,
 * so setup must run before them.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.TabBar.TabBarView;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.menu.BottomBarConfig;
import com.fenvaza.mallcomm.data.model.menu.MenuChild;

/**
 * Wraps the bottom <code>TabBarView</code>: adds it to the container, registers its tabs
 * with the <code>NavigationManager</code> and controls its visibility.
 */
public class BottomBarManager {
    private ViewGroup container;
    private View bottomView;
    private TabBarView tabBar;
    /**
     * Number of tabs actually registered: the smaller of the view's tab count and the model size.
     */
    private int tabCount;
    private BottomBarConfig tabBarModel;

    /**
     * Only called from setup, after container is stored. A bar that is not GONE is hidden when
     * there is at most one tab; a GONE bar is shown.
     */
    private void updateVisibility() {
        int visibility = tabBar.getVisibility();
        if (visibility != View.GONE && hasSingleTab()) {
            hide();
        } else if (visibility == View.GONE) {
            show();
        }
    }

    private void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate()
                .setDuration(500)
                .alpha(1.0f);
    }

    private void hide() {

        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
        if (container != null) {
            FrameLayout contentContainer = container.findViewById(R.id.contentContainer);
            // Assumes contentContainer sits inside container and uses FrameLayout parameters. A
            // zero margin lets content reach the bottom edge while the bar is gone.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            contentContainer.setLayoutParams(layoutParams);
        }
    }

    private void show() {
        if (bottomView != null) {
            fadeIn(bottomView);
        }
        if (tabBar != null) {
            fadeIn(tabBar);
        }
        if (container != null) {
            FrameLayout contentContainer = container.findViewById(R.id.contentContainer);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            // Reserves exactly the bar height, so content ends where the bar begins.
            layoutParams.bottomMargin = (int) container.getResources().getDimension(R.dimen.bottom_bar_height);
            contentContainer.setLayoutParams(layoutParams);
        }
    }

    public void clear() {
        if (tabBar != null) {
            tabBar.clearTabs();
        }
    }

    public NavigationManager setup(Activity activity, FrameLayout container, BottomBarConfig tabBarModel) {
        this.tabBarModel = tabBarModel;

        // Add bottom bar
        View bottomBar = container.findViewWithTag("BottomBar");
        // Removing the earlier bar keeps repeated setup calls from stacking several bars in one
        // container.
        if (bottomBar != null) {
            container.removeView(bottomBar);
        }

        tabBar = new TabBarView(container.getContext());
        tabBar.setTag("BottomBar");
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        container.addView(tabBar, param);

        tabBar.setTabBar(tabBarModel);

        // init replaces the NavigationManager singleton, so getInstance no longer returns any
        // earlier instance or its registrations.
        NavigationManager navigationManager = NavigationManager.init(this);

        // check the number of tabs match
        tabCount = Math.min(tabBar.getTabCount(), tabBarModel.size());

        // inject configuration per tab
        for (int i = 0; i < tabCount; ++i) {
            MenuChild item = tabBarModel.get(i);
            // Stores the position on the model item itself. Registration runs in ascending index
            // order, which NavigationManager's append-based lists depend on.
            item.tabIndex = i;

            navigationManager.registerTab(item.getType(), i, item);
        }

        tabBar.setOnTabListener(new TabBarView.OnTabListener() {
            @Override
            public boolean onTabWillSelect(int index, int oldIndex, MenuChild item) {
                return true;
            }

            @Override
            public void onTabSelected(int index, int oldIndex, MenuChild item, boolean instantSelection) {
                // An instant selection forces the tab's fragment to be shown even when that tab is
                // already current; a normal selection of the current tab shows nothing new.
                if(instantSelection){
                    navigationManager.forceSelectTab(index);
                } else {
                    navigationManager.selectTab(index);
                }
            }

            @Override
            public boolean onTabWillReselect(int index, int oldIndex, MenuChild item) {
                return true;
            }
        });

        // Shows the fragment for whichever tab the view starts with selected, before visibility is
        // settled.
        navigationManager.selectTab(tabBar.getSelectedIndex());

        // container must be set before updateVisibility, because hide and show skip the margin
        // change while it is null.
        this.container = container;
        updateVisibility();

        return navigationManager;
    }

    public BottomBarConfig getTabs() {
        return tabBarModel;
    }

    public boolean hasSingleTab() {
        // Zero tabs also counts, so an empty model is treated like a single tab.
        return tabCount <= 1;
    }

    public boolean hideIfVisible() {
        if (tabBar.getVisibility() != View.GONE) {
            hide();
            return true;
        }
        return false;
    }

    public boolean hasNoMoreMenu() {
        return !hasMoreMenu();
    }

    public boolean hasMoreMenu() {
        try {
            if (!hasSingleTab() && tabBarModel != null) {
                for (int i = 0; i < tabCount; i++) {
                    // Only the first tabCount items are checked. Any exception while reading the
                    // model is reported, and the method then returns false.
                    if (tabBarModel.get(i).definition.apiPath == ApiPath.MORE_MENU) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
        return false;
    }

    public void release() {
        if (tabBar != null) {
            tabBar.release();
        }
    }

    public void selectTab(int position) {
        if (tabBar != null) {
            tabBar.selectTab(position, false);
        }
    }

    public boolean showIfHidden() {
        if (tabBar.getVisibility() == View.GONE && !hasSingleTab()) {
            show();
            return true;
        }

        return false;
    }
}
