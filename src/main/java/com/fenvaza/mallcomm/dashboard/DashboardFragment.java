/*
 * Shows the home dashboard as a swipeable ViewPager of category pages, fed by CategoryManager.
 * onStart calls refreshDashboard, which either reuses the cached category list or calls
 * loadDashboard. The load's callback hands the categories to setupPager. setupPager stores them,
 * creates or updates the DashboardPagerAdapter through configurePagerAdapter, binds a page
 * indicator when there is more than one page, and then shows the centre logo. Short and long
 * refreshes first call clearPager, so the next setupPager builds a fresh adapter; pagerAdapter and
 * dashboardItems are the state these methods share.
 */
package com.fenvaza.mallcomm.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Badging.BadgeRegistry;
import com.fenvaza.mallcomm.DashboardPagerAdapter;
import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

public class DashboardFragment extends  MallcommFragment {

    /**
     * Null until setupPager first finds the ViewPager; clearPager sets it back to null so the next
     * setupPager creates a new adapter instead of updating this one.
     */
    private DashboardPagerAdapter pagerAdapter;
    /**
     * Starts as an empty list so refreshDashboard can test its size without a null check;
     * setupPager replaces it with each list it is given.
     */
    private List<Category> dashboardItems = Collections.emptyList();

    @Override
    public void onResume() {
        super.onResume();
        AccessGate.getInstance().onResumeCheck();
    }

    @Override
    public String getScreenName() {
        return ApiPath.HOME.getPath();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshDashboard();
    }

    @Override
    public void onBadgeUpdated() {
        // Walks every page index and invalidates that page's list adapter so its items rebind and
        // redraw their badges; a page whose adapter is not found through swipeLayout is skipped.
        if (pagerAdapter!=null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                BaseAdapter pageAdapter = pagerAdapter.findPageAdapter(this.swipeLayout, i);
                if (pageAdapter!=null) {
                    pageAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    @Override
    public void onShortRefresh() {
        clearPager();
        loadDashboard();
        TaskScheduler.runTask(TaskScheduler.TaskType.AppAlertsTask, getActivity());
    }

    public void clearPager() {
        pagerAdapter = null;
        View view = this.getView();
        if(view != null) {

            ViewPager viewPager = view.findViewById(R.id.viewPager);
            if (viewPager!=null) {
                // An empty adapter makes the ViewPager drop its current pages at once, leaving a
                // blank pager while the reload runs; isViewFromObject can return false because no
                // page objects ever exist.
                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return 0;
                    }
                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        return false;
                    }
                });
            }
        }
    }


    public void loadDashboard() {
        Logger.debug("DashboardFragment", "get()");
        startRefreshing();
        // The callback does not check the result: whatever comes back, the pager is rebuilt from
        // the categories CategoryManager holds and the refresh indicator is stopped.
        CategoryManager.getInstance().createTask(new ResultListener() {
            @Override
            public void onResult(ApiResult result) {
                Logger.debug("DashboardFragment", "get() - onResponse - "  +result.toString() );
                setupPager(CategoryManager.getInstance().getAllCategories());
                stopRefreshing();
            }
        });

    }

    public void showCentreLogo() {
        Activity activity = getActivity();
        if(activity!=null) {
            Logger.debug("Dashboard", "getCentreLogo");
            // Does nothing when the view or the logo view is missing or the application is not
            // ready.
            ImageView centreLogo = getView() == null ? null : getView().findViewById(R.id.centerLogo);
            if (centreLogo != null && MallcommApplication.isReady())
            {
                String centreLogoImage = AppHelper.getDashboardLogoUrl();
                // A null or empty URL hides the logo with GONE, so it takes no layout space;
                // otherwise Picasso loads the image into the view asynchronously.
                if(centreLogoImage != null && centreLogoImage.length() > 0  ) {
                    Picasso.get()
                            .load(centreLogoImage)
                            .into(centreLogo);
                    centreLogo.setVisibility(View.VISIBLE);
                } else {
                    centreLogo.setVisibility(View.GONE);
                }
            }
        }
    }


    public void refreshDashboard() {
        // With categories already held, badges are rechecked and the pager is rebound without a
        // network call; an empty list triggers a fresh load instead.
        if(dashboardItems.size() >0) {
            checkBadging();
            setupPager(dashboardItems);
        } else {
            loadDashboard();
        }
    }


    public void setupPager(List<Category> categories) {
        // The list is stored before the readiness checks, so even if this call returns early the
        // next refreshDashboard can reuse it.
        this.dashboardItems = categories;
        Logger.debug("DashboardFragment", "initAfterConnection()");
        try {
            // Returning here also skips the logo and alerts step further down.
            if (!MallcommApplication.isReady()) {
                return;
            }
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            int pageCount=0;
            // Nine categories fill one page.
            int categoriesPerPage=9;

            // The fragment's own view: a sub-dashboard's view with the same ids may still be attached
            // while this one starts after Back.
            ViewPager viewPager = getView() == null ? null : getView().findViewById(R.id.viewPager);
            if (viewPager!=null) {

                // A new adapter is configured before it is attached; an existing one is
                // reconfigured, told its data changed and reattached, so the pager rebuilds its
                // pages.
                if (pagerAdapter==null) {
                    pagerAdapter = new DashboardPagerAdapter();
                    configurePagerAdapter(dashboardItems);
                    viewPager.setAdapter(pagerAdapter);
                } else {
                    configurePagerAdapter(dashboardItems);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setAdapter(pagerAdapter);
                }

                if (dashboardItems.size() > 0) {
                    pageCount = dashboardItems.size();
                    // Rounds up so a partial last page counts: 20 categories give ceil(20 / 9.0) =
                    // 3 pages, while 9 give exactly 1.
                    pageCount = (int) Math.ceil(pageCount / (double) categoriesPerPage);
                }

                // Bind the page indicator to the pager
                if (pageCount > 1) {
                    Logger.debug("DashboardFragment", "set ViewPAger");
                    final CirclePageIndicator indicator = getView().findViewById(R.id.indicator);
                    indicator.setViewPager(viewPager);

                    // The indicator is driven by forwarding each page event to it from this
                    // listener.
                    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            indicator.onPageScrolled(position,positionOffset,positionOffsetPixels);
                        }

                        @Override
                        public void onPageSelected(int position) {
                            indicator.onPageSelected(position);
                            // swipe-to-refresh only on the first page
                            setSwipeEnabled(position == 0);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            indicator.onPageScrollStateChanged(state);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Passes the frame at index 2 of the current thread's stack trace along with the
            // exception; stopping the refresh and returning skips the logo step after a pager
            // failure.
            AppHelper.logException(e, Thread.currentThread().getStackTrace()[2]);
            stopRefreshing();
            return;
        }

        // Caught separately from the pager setup above, so a logo or alerts failure only stops the
        // refresh indicator.
        try {
            Logger.debug("LOGO", "initAfterConnection call getCentreLogo");
            showCentreLogo();
            // Unlike the runTask call in onShortRefresh, an ordinary load starts the alerts task
            // only when the scheduler reports it as due.
            TaskScheduler.runIfDue(TaskScheduler.TaskType.AppAlertsTask, getActivity());
        } catch (Exception e) {
            AppHelper.logException(e, Thread.currentThread().getStackTrace()[2]);
            stopRefreshing();
        }


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // connect runs on each attach until it succeeds once for this fragment instance.
        if(startupDone==false) {
            this.connect();
        }
    }

    /**
     * Set only after the device status request has been sent, so attaches made before the
     * application is ready keep retrying.
     */
    boolean startupDone = false;

    public void connect() {
        if (MallcommApplication.isReady()) {
            AnalyticsRequests.sendDeviceStatusTwo();
            startupDone = true;
        }
    }


    public void configurePagerAdapter(List<Category> categories) {
        // Does nothing while pagerAdapter is null, which is why setupPager creates the adapter
        // before calling this.
        if (pagerAdapter!=null) {
            pagerAdapter.context = getContext();
            pagerAdapter.dashboardItems = categories;
            pagerAdapter.badgeKey = BadgeRegistry.keyFor(false);
            pagerAdapter.pageCount = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("DashboardFragment", "onCreate()");
    }

    /*  Inflate Layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_dashboard, container, false);
        this.setupSwipeRefresh(view);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public synchronized void onLongRefresh() {
        // Unlike onShortRefresh, a long refresh re-initialises the alerts task and submits pending
        // access-gate tasks before clearing and reloading; synchronized keeps two long refreshes
        // on this fragment from interleaving.
        TaskScheduler.initTask(TaskScheduler.TaskType.AppAlertsTask);

        AccessGate.getInstance().submitPendingTasks();

        this.clearPager();

        this.loadDashboard();
    }

    @Override
    public boolean canLongRefresh() { return true; }
    @Override
    public boolean canShortRefresh() { return true; }
    @Override
    public String getSubtitle() { return null;}


}
