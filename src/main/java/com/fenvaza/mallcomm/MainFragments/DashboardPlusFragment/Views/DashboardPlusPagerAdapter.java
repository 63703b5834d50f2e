/*
 * PagerAdapter that builds one DashboardPlusNotificationView per notification, all coloured by the
 * same shared DashboardItem; setItems replaces the list and notifies the pager.
 */
package com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.fenvaza.mallcomm.dashboard2.DashboardItem;
import com.fenvaza.mallcomm.dashboard2.DashboardNotification;

import java.util.ArrayList;

public class DashboardPlusPagerAdapter extends PagerAdapter
{
    private DashboardItem dashboardItem;
    private ArrayList<DashboardNotification> items;

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so new items and colours always show.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        // Each page object is the view itself, as instantiateItem returns.
        return view == o;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position)
    {
        DashboardPlusNotificationView dashboardPlusNotificationView = new DashboardPlusNotificationView(container.getContext());
        // The page's view id is set to its position.
        dashboardPlusNotificationView.setId(position);

        DashboardNotification dashboardNotification = getItem(position);

        if (dashboardNotification != null)
            dashboardPlusNotificationView.bind(dashboardItem, dashboardNotification);

        container.addView(dashboardPlusNotificationView);

        return dashboardPlusNotificationView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    public DashboardNotification getItem(int position)
    {
        // A null list or a position past the end yields null, and instantiateItem then adds the
        // page unbound.
        if (items == null || position >= items.size())
            return null;

        return items.get(position);
    }

    public void setDashboardItem(DashboardItem dashboardItem)
    {
        this.dashboardItem = dashboardItem;
    }

    public void setItems(ArrayList<DashboardNotification> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }
}
