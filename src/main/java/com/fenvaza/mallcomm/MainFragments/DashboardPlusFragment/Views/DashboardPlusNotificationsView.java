/*
 * Dashboard tile that shows notifications in a ViewPager with a page indicator, a loading spinner
 * and optional timed page turns. Items come either from the item's NotificationsAction when
 * setDashboardItem runs, or from refresh. refresh starts NotificationsTask with the action's
 * count, stores the loaded list back on the action and shows it. Page turning uses one Runnable
 * posted on the view's handler; every scheduling cancels the pending one first, so at most one
 * turn waits. Pause cancels it and resume reschedules it, and while the pager moves, the hosting
 * fragment's swipe is switched off.
 */
package com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.dashboard2.DashboardAction.NotificationsAction;
import com.fenvaza.mallcomm.dashboard2.DashboardItem;
import com.fenvaza.mallcomm.dashboard2.DashboardLog;
import com.fenvaza.mallcomm.dashboard2.DashboardNotification;
import com.fenvaza.mallcomm.dashboard2.NotificationsTask;
import com.fenvaza.mallcomm.oneview.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class DashboardPlusNotificationsView extends DashboardPlusItemView
{
    AppCompatTextView titleView;

    ViewPager viewPager;
    CirclePageIndicator pageIndicator;
    ProgressBar progressBar;

    /**
     * Created on the first non-empty list and kept afterwards; null means no pages have been shown
     * yet, which the scroll code checks.
     */
    DashboardPlusPagerAdapter adapter;
    MallcommFragment mallcommFragment;

    public DashboardPlusNotificationsView(Context context)
    {
        super(context);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.dashboard_plus_view_notifications;
    }

    @Override
    public void init(Context context)
    {
        DashboardLog.log("NotificationsView", "init");

        super.init(context);

        titleView = findViewById(R.id.titleTextView);
        titleView.setTypeface(ThemeHelper.loadTypeface(context, MallcommApplication.getStringResource(R.string.font_dashboard_plus_header)));

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicators);
        progressBar = findViewById(R.id.progressBar);

        pageIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {}

            @Override
            public void onPageScrollStateChanged(int state)
            {
                if (mallcommFragment != null)
                {
                    // The fragment's swipe is on only while the pager is idle, and off while a
                    // page is dragged or settling.
                    mallcommFragment.setSwipeEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Any page change, by hand or by the timer, restarts the delay, so a manual swipe
                // gets a full interval.
                scheduleAutoScroll();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The pending turn is cancelled while paused; onResume schedules it again.
        cancelAutoScroll();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scheduleAutoScroll();
    }

    @Override
    public void refresh()
    {
        super.refresh();

        NotificationsTask.NotificationsListener notificationsListener = new NotificationsTask.NotificationsListener()
        {
            @Override
            public void onStarted()
            {
                showLoading();
            }

            @Override
            public void onLoaded(ArrayList<DashboardNotification> items)
            {
                setNotifications(items);
                hideLoading();
            }
        };

        // Requests as many notifications as the action's count, or 0 when the item has no
        // NotificationsAction.
        NotificationsTask.start(notificationsListener, getNotificationCount());
    }

    public void applyActionNotifications()
    {
        NotificationsAction action = getActionNotifications();
        if (action != null)
        {
            // Shows the items already stored on the action without writing them back.
            setNotificationsImpl(action.getItems());
        }
    }

    Runnable autoScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (adapter != null)
            {
                // Wraps around: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
                // setCurrentItem schedules again through onPageSelected only when the page
                // changes; with a single page (0 + 1) % 1 = 0 does not change it, so this call
                // keeps the loop going.
                scheduleAutoScroll();
            }
        }
    };

    public void scheduleAutoScroll()
    {
        cancelAutoScroll();

        if (adapter != null && adapter.getCount() > 0)
        {
            NotificationsAction notificationsAction = getActionNotifications();
            if (notificationsAction != null)
            {
                if (notificationsAction.hasPageTurn())
                {
                    // The delay comes from the action, and nothing is posted when the action has
                    // page turning off.
                    postDelayed(autoScrollRunnable, notificationsAction.getPageTurnDelayMillis());
                }
            }
        }
    }

    public void showLoading()
    {
        // Only the spinner shows while loading. hideLoading makes the pager visible again but
        // leaves the indicator to setNotificationsImpl.
        cancelAutoScroll();

        if (progressBar != null)
            progressBar.setVisibility(VISIBLE);

        pageIndicator.setVisibility(GONE);
        viewPager.setVisibility(INVISIBLE);
    }

    public NotificationsAction getActionNotifications()
    {
        DashboardItem dashboardItem = getDashboardItem();
        if (dashboardItem != null &&
            dashboardItem.getAction() instanceof NotificationsAction)
        {
            return (NotificationsAction) dashboardItem.getAction();
        }

        return null;
    }

    public int getNotificationCount()
    {
        DashboardItem dashboardItem = getDashboardItem();
        if (dashboardItem != null &&
            dashboardItem.getAction() instanceof NotificationsAction)
        {
            return ((NotificationsAction) dashboardItem.getAction()).getCount();
        }

        return 0;
    }

    public void cancelAutoScroll()
    {
        // getHandler() is null while the view is not attached, and then nothing is removed.
        Handler handler = getHandler();
        if (handler != null)
        {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    public void hideLoading()
    {
        if (progressBar != null)
            progressBar.setVisibility(INVISIBLE);

        viewPager.setVisibility(VISIBLE);
        scheduleAutoScroll();
    }

    @Override
    public void setDashboardItem(DashboardItem dashboardItem)
    {
        super.setDashboardItem(dashboardItem);

        int backgroundColor = dashboardItem.getBackgroundColor();
        int textColor = dashboardItem.getTextColor();

        titleView.setText(dashboardItem.getTitle());
        titleView.setTextColor(textColor);

        setBackgroundColor(backgroundColor);
        // Unselected dots take the tile's background colour; the selected dot's fill and stroke
        // take the text colour.
        pageIndicator.setPageColor(backgroundColor);
        pageIndicator.setFillColor(textColor);
        pageIndicator.setStrokeColor(textColor);

        // The spinner is tinted with the text colour using MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(dashboardItem.getTextColor(), PorterDuff.Mode.MULTIPLY);

        // Only pages built from now on use the new item's colours; the list is re-applied below
        // when the item has a NotificationsAction.
        if (adapter != null)
            adapter.setDashboardItem(dashboardItem);

        applyActionNotifications();
    }

    public void setMallcommFragment(MallcommFragment mallcommFragment)
    {
        this.mallcommFragment = mallcommFragment;
    }

    public void setNotifications(ArrayList<DashboardNotification> items)
    {
        NotificationsAction action = getActionNotifications();
        if (action != null)
        {
            // Stored on the action, where applyActionNotifications later reads it back when an
            // item is bound again.
            action.setItems(items);
        }

        setNotificationsImpl(items);
    }

    public void setNotificationsImpl(ArrayList<DashboardNotification> items)
    {
        if (items != null && items.size() > 0)
        {
            if (adapter == null)
            {
                adapter = new DashboardPlusPagerAdapter();
                viewPager.setAdapter(adapter);
            }

            adapter.setDashboardItem(getDashboardItem());
            adapter.setItems(items);

            viewPager.setCurrentItem(0);

            // The indicator shows only when there is more than one page.
            if (adapter.getCount() > 1)
                pageIndicator.setVisibility(VISIBLE);
            else
                pageIndicator.setVisibility(GONE);
        }
        else
        {
            // An empty or null list clears the pages, and stops their turning, but keeps the
            // adapter for reuse.
            if (adapter != null)
                adapter.setItems(null);
            cancelAutoScroll();
        }
    }
}
