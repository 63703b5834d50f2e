/*
 * Shows the child categories of one category as pages in a ViewPager, with an info text when there
 * is nothing to show. Only the category id travels in the arguments. getCategory resolves that id
 * through CategoryManager and caches the result. loadCategories uses that category or, if the id
 * does not resolve, runs a CategoryManager task and retries the lookup in its callback.
 * showCategories fills the DashboardPagerAdapter through showEmptyState before attaching it, keeps
 * the current page when the adapter is reused, and wires the page indicator when there are several
 * pages. A long refresh first drops the cached category and adapter.
 */
package com.fenvaza.mallcomm.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvaza.mallcomm.Badging.BadgeRegistry;
import com.fenvaza.mallcomm.DashboardPagerAdapter;
import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.AlertHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.oneview.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class SubdashboardFragment extends MallcommFragment {

    /**
     * Cached result of getCategory; clearButtons and the load callback set it back to null so the
     * next getCategory call looks the id up again.
     */
    private Category category;
    /**
     * Null means the next showCategories builds a new adapter and starts at page 0; onCreate and
     * clearButtons reset it to null.
     */
    private DashboardPagerAdapter pagerAdapter;
    /**
     * Filled from the arguments by getCategory each time it performs a lookup.
     */
    private int categoryId;
    /**
     * Stays false until trackCategoryView actually has a category, so each onAttach call retries
     * tracking until then.
     */
    boolean tracked = false;
    /**
     * Cleared only after the category alert has been shown, so onActivityCreated keeps trying
     * until the category field is already set at that point.
     */
    boolean firstLoad = true;

    @Override
    public boolean canShortRefresh() {
        return true;
    }

    @Override
    public boolean canLongRefresh() {
        return true;
    }


    /**
     * Stores only the category id, so the category must be non-null here and is found again
     * through CategoryManager when needed.
     */
    public static SubdashboardFragment newInstance(Category category) {
        SubdashboardFragment fragment = new SubdashboardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category_id", category.id);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * True only when a navigation target exists and is not active. With no navigation target,
     * hidden children stay hidden.
     */
    private boolean shouldShowHidden() {
        NavigationTarget target = getNavigationTarget();
        if (target != null) {
            Logger.debug("SHOW_HIDDEN", "empty target: false");
            Logger.debug("SHOW_HIDDEN", "isDashboard: " + target.isActive());
            return !target.isActive();
        } else {
            Logger.debug("SHOW_HIDDEN", "empty target: true");
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public String getScreenName() {
        // getCategory may resolve the category here; for id 12 the name is the PICKED path
        // followed by "/category/12", and it ends in "/category/?" when the id does not resolve.
        if (getCategory() != null) {
            return ApiPath.PICKED.getPath() + "/category/" + category.id;
        } else {
            return ApiPath.PICKED.getPath() + "/category/?";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getSubtitle() {
        if (category != null) {
            return category.name;
        }
        return null;
    }


    @Override
    public void onBadgeUpdated() {
        // Redraws the pages so badges reflect the update; before the first showCategories or after
        // clearButtons there is no adapter and nothing happens.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShortRefresh() {
        loadCategories();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the field rather than calling getCategory, so the alert shows here only if an
        // earlier getCategory call has already cached the category, such as the one
        // trackCategoryView makes from onAttach.
        if (firstLoad) {
            if (category != null) {
                AlertHelper.showAlert(getActivity(), category);
                firstLoad = false;
            }
        }
        loadCategories();
    }

    public void clearButtons() {
        Logger.debug("SubdashboardFragment", "clearButtons");
        // Dropping both makes the next loadCategories look the category up again and build a fresh
        // adapter at page 0.
        category = null;
        pagerAdapter = null;
        if (getView() != null) {
            ViewPager pager = getView().findViewById(R.id.viewPager);
            if (pager != null) {
                // Detaches the old adapter from the pager still on screen.
                pager.setAdapter(null);
            }
        }
    }

    public Category getCategory() {
        // on first access, look the category up by the id passed in the arguments
        if (category == null) {
            // Needs the arguments set, as newInstance does; when the id is missing or the manager
            // has no category for it, the field stays null and the lookup repeats on the next
            // call.
            Bundle data = getArguments();
            if (data.containsKey("category_id")) {
                categoryId = data.getInt("category_id");
                category = CategoryManager.getInstance().getCategory(categoryId);
            }
        }

        return category;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!tracked)
            trackCategoryView();
    }

    public void loadCentreLogo() {
        Activity mainActivity = getActivity();
        if (mainActivity != null) {
            Logger.debug("Dashboard", "getCentreLogo");
            ImageView logoView = mainActivity.findViewById(R.id.centerLogo);
            if (logoView != null && MallcommApplication.isReady()) {
                String logoUrl = AppHelper.getDashboardLogoUrl();
                if (logoUrl != null && logoUrl.length() > 0) {
                    com.squareup.picasso.Picasso.get().load(logoUrl).into((logoView));
                    logoView.setVisibility(View.VISIBLE);
                } else {
                    logoView.setVisibility(View.GONE);
                }
            }
        }
    }

    //load categories from webservice
    public void loadCategories() {
        try {
            Logger.debug("SubdashboardFragment", "init()");
            // If the id already resolves through CategoryManager, the pages are shown at once
            // without running a task.
            if (getCategory() == null) {
                // if category is null, load it via api first
                startRefreshing();
                // The refresh indicator started above is stopped in this callback after the pages
                // are shown.
                CategoryManager.getInstance().createTask(new ResultListener() {
                    @Override
                    public void onResult(ApiResult result) {

                        // Clearing the cache forces getCategory to look the id up again now that
                        // the task has finished; if it still fails, showCategories(null) shows the
                        // empty state.
                        category = null;
                        if (getCategory() != null) {
                            checkBadging();
                            showCategories(category.visibleChildren(shouldShowHidden()));
                        } else {
                            showCategories(null);
                        }
                        stopRefreshing();
                    }
                });
            } else {
                checkBadging();
                showCategories(category.visibleChildren(shouldShowHidden()));
            }
        } catch (Exception ex) {
            // Any exception from the lookup or the display is printed and otherwise ignored,
            // leaving the current pages in place.
            ex.printStackTrace();
        }
    }

    //show categories in dashboard
    public void showCategories(List<Category> categories) {
        Activity activity = getActivity();
        // Does nothing before the view exists or after the fragment has left its activity.
        if (activity == null || getView() == null) {
            return;
        }

        // The fragment's own pager: while the tab replaces its fragment, the outgoing one's pager
        // can still be in the activity.
        ViewPager pager = getView().findViewById(R.id.viewPager);
        // A new adapter starts at page 0; a reused one keeps the page the user was on.
        int currentPage = 0;
        boolean dataChanged = false;

        if (pagerAdapter == null) {
            pagerAdapter = new DashboardPagerAdapter();
            dataChanged = true;
        } else {
            currentPage = pager.getCurrentItem();
        }

        // Must run before setAdapter, because it fills the adapter's categories, context and badge
        // key.
        showEmptyState(categories);

        pager.setAdapter(pagerAdapter);

        if (dataChanged) {
            pagerAdapter.notifyDataSetChanged();
        }

        int pagerCount = 1;
        if (categories != null) {
            // Nine categories per page, rounded up: 9 give 1 page, 10 give 2, 19 give 3; an empty
            // list gives 0 and a null list 1, and neither wires the indicator.
            pagerCount = (int) Math.ceil(((double) categories.size()) / 9);
        }
        if (pagerCount > 1) {
            // Restores the old page only if it still exists; a saved page index of 2 with only 2
            // pages now is left to the pager.
            if (currentPage < pagerCount) {
                pager.setCurrentItem(currentPage);
            }
            final CirclePageIndicator indicator = getView().findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            // Forwards each pager event to the indicator so it follows scrolling and selection.
            pager.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    indicator.onPageScrollStateChanged(state);
                    // Swipe is enabled only while the pager is idle.
                    setSwipeEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }

                @Override
                public void onPageSelected(int position) {
                    indicator.onPageSelected(position);
                }
            });
        }

        if (MallcommApplication.getBooleanResource(R.bool.subdashboard_centre_logo_active)) {
            loadCentreLogo();
        }

        // Ends any refresh in progress, whichever path led here.
        stopRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each created instance starts without an adapter, so its first showCategories builds one.
        pagerAdapter = null;
    }

    public void trackCategoryView() {
        // With no resolvable category nothing is sent and tracked stays false, so the next
        // onAttach tries again.
        if (getCategory() != null) {
            //track category view
            AnalyticsRequests.sendCategoryAnalytics(getContext(), category.getTypeDescriptor(), category.id);
            tracked = true;
        }
    }

    //when there are no categories show "no internet connection" if no internet
    public void showEmptyState(List<Category> categories) {
        View rootView = getView();
        if (rootView != null) {
            TextView infoTextView = rootView.findViewById(R.id.info_text_view);
            if (infoTextView != null) {
                // The adapter data is updated only when an adapter exists; showCategories always
                // has one before calling here.
                if (pagerAdapter != null) {
                    infoTextView.setVisibility(View.INVISIBLE);
                    pagerAdapter.context = getContext();
                    pagerAdapter.dashboardItems = categories;
                    // The badge key follows the same navigation-target check that decides whether
                    // hidden children are listed.
                    pagerAdapter.badgeKey = BadgeRegistry.keyFor(shouldShowHidden());
                }
                // Made visible again for a null or empty list, with the text chosen by whether a
                // network is available.
                if (categories == null || categories.size() == 0) {
                    infoTextView.setVisibility(View.VISIBLE);
                    AppHelper helper = new AppHelper(getContext());
                    if (!helper.isNetworkAvailable()) {
                        infoTextView.setText(R.string.no_internet_connection);
                    } else {
                        infoTextView.setText(R.string.no_items_found);
                    }
                }
            } else
                Logger.error("SubDashboardFragment", "Info_text_view is null!!!!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds it.
        View rootView = inflater.inflate(R.layout.content_dashboard, container, false);
        setupSwipeRefresh(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLongRefresh() {
        // After clearing, loadCategories runs the CategoryManager task only if the id no longer
        // resolves through the manager.
        clearButtons();
        loadCategories();
    }
}
