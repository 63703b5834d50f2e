/*
 * Abstract base for dashboard tiles: the constructor calls init, which inflates the subclass's
 * getLayoutId() into this frame. Subclasses override init, calling super first, to find their
 * views, and override setDashboardItem to bind data. Span getters return 1 until an item is set,
 * and the pause, resume and refresh hooks do nothing here.
 */
package com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.fenvaza.mallcomm.dashboard2.DashboardItem;

public abstract class DashboardPlusItemView extends FrameLayout
{
    DashboardItem dashboardItem;

    public DashboardPlusItemView(Context context)
    {
        super(context);
        // init is overridable and runs before subclass fields are initialised, so subclasses must
        // not give explicit initializers to fields they set in init.
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context)
    {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
    }

    public int getColumnSpan() { return dashboardItem != null ? dashboardItem.getColumnSpan() : 1; }

    public DashboardItem getDashboardItem() { return dashboardItem; }

    public int getRowSpan() { return dashboardItem != null ? dashboardItem.getRowSpan() : 1; }

    public void onPause() {}

    public void onResume() {}

    public void refresh() { }

    public void setDashboardItem(DashboardItem dashboardItem)
    {
        this.dashboardItem = dashboardItem;
    }
}
