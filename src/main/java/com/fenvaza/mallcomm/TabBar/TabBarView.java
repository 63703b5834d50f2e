/*
 * Draws a horizontal row of equal-width tabs, one for each item of a BottomBarConfig, and tracks
 * which one is selected. setTabBar clears any old tabs, builds a vertical icon and title view for
 * each item, and keeps items and tabs as parallel lists indexed by tab position. Taps and
 * programmatic calls both go through selectTab. selectTab asks the listener first, changes
 * selectedIndex only after approval, recolours all tabs in updateTabs, and then reports the
 * change. release drops the listener before clearing, so no callback fires afterwards.
 */
package com.fenvaza.mallcomm.TabBar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.data.model.menu.MenuChild;
import com.fenvaza.mallcomm.data.model.menu.BottomBarConfig;
import com.fenvaza.mallcomm.oneview.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom tab bar: one tab (icon and title) per entry of the bar's menu. A tap on another tab
 * asks the listener (onTabWillSelect) and then reports the selection; a tap on the selected tab
 * asks onTabWillReselect and reports it as an instant selection.
 */
public class TabBarView extends LinearLayout {

    /**
     * Lets the owner veto and observe tab changes; every callback receives the tapped index, the
     * index selected before, and the tapped item.
     */
    public interface OnTabListener {
        /**
         * Returning false cancels the switch: selectedIndex and the colours stay as they were, and
         * onTabSelected is not called.
         */
        boolean onTabWillSelect(int index, int oldIndex, MenuChild item);

        void onTabSelected(int index, int oldIndex, MenuChild item, boolean instantSelection);

        /**
         * Returning false on a tap of the current tab suppresses the onTabSelected report.
         */
        boolean onTabWillReselect(int index, int oldIndex, MenuChild item);
    }

    private final List<MenuChild> items = new ArrayList<>();
    private final List<View> tabs = new ArrayList<>();
    /**
     * An index into items and tabs; after clearTabs it is 0 even when no tab exists, and
     * getSelectedIndex then returns 0.
     */
    private int selectedIndex = 0;
    private OnTabListener listener;

    public TabBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.tabBarBackground));
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
    }

    /**
     * Builds one tab per menu entry; the first tab starts selected.
     */
    public void setTabBar(BottomBarConfig menu) {
        // Clearing first makes repeated calls replace the bar instead of appending to it.
        clearTabs();
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            addTab(i, menu.get(i));
        }
        selectedIndex = 0;
        updateTabs();
    }

    private void addTab(final int index, MenuChild item) {
        Context context = getContext();
        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));

        String icon = item.getInfo().icon;
        if (icon != null && icon.length() > 0) {
            int size = getResources().getDimensionPixelSize(R.dimen.tab_bar_icon_size);
            ImageView iconView = new ImageView(context);
            tab.addView(iconView, new LayoutParams(size, size));
            // A value starting with "http" is used as a full URL; anything else is treated as a
            // path and passed through AppHelper.toImageUrl.
            String url = icon.startsWith("http") ? icon : AppHelper.toImageUrl(icon);
            try {
                Picasso.get().load(url).into(iconView);
            } catch (Exception e) {
                // If starting the image load throws, the icon view is hidden, which leaves a tab
                // with its title only.
                iconView.setVisibility(GONE);
            }
        }

        TextView title = new TextView(context);
        title.setText(item.getInfo().getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_bar_text_size));
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title);

        // The index is captured when the tab is built, so it stays valid only while the tab list
        // is rebuilt as a whole.
        tab.setOnClickListener(v -> onTabClicked(index));
        // Width 0 with weight 1 gives every tab an equal share of the bar.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        items.add(item);
        tabs.add(tab);
    }

    private void onTabClicked(int index) {
        selectTab(index, false);
    }

    /**
     * Selects the tab at index through the listener. Selecting the selected tab again is a
     * reselection, always reported as instant.
     */
    public void selectTab(int index, boolean instantSelection) {
        // Out-of-range indices are ignored, including any call made while the bar is empty.
        if (index < 0 || index >= items.size()) return;
        int oldIndex = selectedIndex;
        MenuChild item = items.get(index);
        if (index == oldIndex) {
            // With no listener, a reselection is allowed but nothing is told about it.
            if (listener == null || listener.onTabWillReselect(index, oldIndex, item)) {
                if (listener != null) listener.onTabSelected(index, oldIndex, item, true);
            }
            return;
        }
        if (listener != null && !listener.onTabWillSelect(index, oldIndex, item)) {
            return;
        }
        // Trace with four tabs and tab 1 selected, tapping tab 3: onTabWillSelect(3, 1, item)
        // returns true, then selectedIndex becomes 3, the tabs are recoloured, and
        // onTabSelected(3, 1, item, false) is called.
        selectedIndex = index;
        updateTabs();
        if (listener != null) listener.onTabSelected(index, oldIndex, item, instantSelection);
    }

    /**
     * Uses one colour for the selected tab's title text and icon tint, and another colour for
     * every other tab's.
     */
    private void updateTabs() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.tabBarSelected);
        int color = ContextCompat.getColor(getContext(), R.color.tabBarText);
        for (int i = 0; i < tabs.size(); i++) {
            LinearLayout tab = (LinearLayout) tabs.get(i);
            boolean selected = i == selectedIndex;
            tab.setSelected(selected);
            for (int j = 0; j < tab.getChildCount(); j++) {
                View child = tab.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(selected ? selectedColor : color);
                } else if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(selected ? selectedColor : color);
                }
            }
        }
    }

    public int getTabCount() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void clearTabs() {
        removeAllViews();
        items.clear();
        tabs.clear();
        selectedIndex = 0;
    }

    /**
     * The listener is cleared before the tabs, so nothing can call back into an owner that is
     * being released.
     */
    public void release() {
        listener = null;
        clearTabs();
    }

    public void setOnTabListener(OnTabListener listener) {
        this.listener = listener;
    }
}
