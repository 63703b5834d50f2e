/*
 * Builds and drives the tile grid of the plus dashboard in an androidx GridLayout. populate turns
 * each DashboardItem into a notifications view or an actions view, sizes the grid from the items'
 * end coordinates, and adds the views with span-weighted layout params and inner margins. pause,
 * resume and refresh forward the matching call to every tile view currently in the grid.
 */
package com.fenvaza.mallcomm.dashboard2;

import android.content.res.Resources;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views.DashboardPlusActionsView;
import com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views.DashboardPlusItemView;
import com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views.DashboardPlusNotificationsView;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;

public class DashboardGridManager {

    private static String tag = "DashboardItemGridManager";
    private GridLayout gridLayout;
    private MallcommFragment fragment;

    DashboardGridManager(GridLayout gridLayout, MallcommFragment fragment) {
        super();
        this.fragment = fragment;
        this.gridLayout = gridLayout;
    }


    /**
     * Returns null if building the view throws, after reporting the exception; populate then
     * leaves that item out.
     */
    private DashboardPlusItemView createView(DashboardItem item)  {
        DashboardLog.log(tag, "createView");
        try {

            DashboardPlusItemView itemView;

            // Only notifications tiles are given the fragment reference.
            if (item.action instanceof DashboardAction.NotificationsAction) {
                DashboardPlusNotificationsView view = new DashboardPlusNotificationsView(this.gridLayout.getContext());
                view.setMallcommFragment(fragment);
                itemView = view;
            } else {
                itemView = new DashboardPlusActionsView(this.gridLayout.getContext());
            }

            itemView.setDashboardItem(item);

            return itemView;
        } catch(Exception e) {
            MallcommApplication.reportException(e);
            return null;
        }
    }

    public void pause() {
        DashboardLog.log(tag, "onPause");

        // The same loop is used in resume and refresh: children that are not tile views are
        // skipped, and a null grid makes the call a no-op.
        if (gridLayout != null) {
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                View v = gridLayout.getChildAt(i);
                if (v instanceof DashboardPlusItemView) {
                    DashboardPlusItemView div = (DashboardPlusItemView) v;
                    div.onPause();
                }
            }
        }
    }

    public void resume() {
        DashboardLog.log(tag, "onResume");
        if (gridLayout != null) {
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                View v = gridLayout.getChildAt(i);
                if (v instanceof DashboardPlusItemView) {
                    DashboardPlusItemView div = (DashboardPlusItemView) v;
                    div.onResume();
                }
            }
        }
    }


    public void refresh() {
        DashboardLog.log(tag, "refresh");
        if (gridLayout != null) {
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                View v = gridLayout.getChildAt(i);
                if (v instanceof DashboardPlusItemView) {
                    DashboardPlusItemView div = (DashboardPlusItemView) v;
                    div.refresh();
                }
            }
        }
    }

    public void populate(ArrayList<DashboardItem> items) {
        DashboardLog.log(tag, "createView");

        ArrayList<DashboardPlusItemView> itemViews = new ArrayList<>();

        // The maxima count only items whose view was built, so an item that fails to build cannot
        // widen the grid.
        int maxColumnEnd = 0;
        int maxRowEnd = 0;
        for (DashboardItem item: items) {
            DashboardPlusItemView view = createView(item);
            if (view != null) {
                itemViews.add(view);
                maxColumnEnd = Math.max(maxColumnEnd, item.getEndX());
                maxRowEnd = Math.max(maxRowEnd, item.getEndY());
            }
        }

        gridLayout.removeAllViews();
        // Coordinates are zero-based and inclusive, so the largest end plus one is the count: ends
        // at x = 1 and x = 3 give 4 columns.
        gridLayout.setColumnCount(maxColumnEnd + 1);
        gridLayout.setRowCount(maxRowEnd + 1);

        Resources resources = MallcommApplication.getAppContext().getResources();
        // Neighbouring tiles share the full inner margin, half on each side; adding 0.5 before the
        // int cast rounds to the nearest pixel, so 9 px gives 4.5 + 0.5 = 5 px per side.
        float halfInnerMargin = 0.5f * resources.getDimensionPixelSize(R.dimen.dashboard_plus_margin_inner);  // use half margin on each side
        int innerMargin = (int) (halfInnerMargin + 0.5f);

        for (DashboardPlusItemView itemView: itemViews) {

            DashboardItem dashboardItem = itemView.getDashboardItem();
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            // Integer.MIN_VALUE is GridLayout's undefined start, so cells are placed automatically
            // in the order views are added rather than at startX and startY; the weight equals the
            // span, so wider or taller tiles get proportionally more space.
            layoutParams.rowSpec = GridLayout.spec(Integer.MIN_VALUE, itemView.getRowSpan(), itemView.getRowSpan());
            layoutParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, itemView.getColumnSpan(), itemView.getColumnSpan());
            // A zero size lets the weights alone share out the grid's width and height.
            layoutParams.width = 0;
            layoutParams.height = 0;

            // Tiles touching an outer edge get no margin on that side, so the grid sits flush with
            // its bounds.
            layoutParams.leftMargin = (dashboardItem.getStartX() == 0) ? 0 : innerMargin;
            layoutParams.topMargin = (dashboardItem.getStartY() == 0) ? 0 : innerMargin;
            layoutParams.rightMargin =  (dashboardItem.getEndX() == maxColumnEnd) ? 0 : innerMargin;
            layoutParams.bottomMargin = (dashboardItem.getEndY() == maxRowEnd) ? 0 : innerMargin;

            this.gridLayout.addView(itemView, layoutParams);
        }
    }
}
