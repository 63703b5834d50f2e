/*
 * Shows one category's streams: local rows come from the database via getItems, then FeedLoadTask
 * fetches the server delta and posts each changed item on the EventBus. reloadFeed runs on
 * activity creation and on short refresh: it repopulates from the database off the main thread,
 * then starts the network load and, for offers categories, adds All/Shop/Food filter tabs. The two
 * onEvent handlers keep the adapter in step with the task: StreamItem events add or replace rows
 * and IntPair events remove them, each filtered to this category. A long refresh deletes the shown
 * streams from the database and resets the category's stored time so the next load fetches
 * everything again.
 */
package com.fenvaza.mallcomm.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvaza.mallcomm.DataBaseWithORM.CategoryHistory;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.ItemActivity.IntPair;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends ItemListFragment {

    private boolean hasLoaded;

    /**
     * Returns a new instance of this fragment for the given category.
     */
    public static ItemListFragment newInstance(Category category, String tabTitle) {
        // Only the category id goes into the arguments, so the Category object passed in is not
        // kept by the fragment; a null tabTitle leaves headerTitle out.
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt("category_id", category.id);
        if (tabTitle != null) {
            args.putString("headerTitle", tabTitle);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenName() {
        super.getScreenName();
        // The result ends in /category/ and the id, e.g. /category/12 for category 12, and it is
        // also the label FeedLoadTask puts on each StreamItem it posts for this host.
        return ApiPath.PICKED + "/category/" + category.id;
    }

    public void reloadFeed() {
        log("Refreshing", "get");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Fills the list from the database off the main thread, before any network work
                // starts.
                return !populateItems();
            }

            @Override
            protected void onPostExecute(Boolean empty) {
                // Once the task is cancelled, the fragment is detached or its activity is
                // finishing, the result is dropped and no network load starts.
                if (isCancelled()
                        || isDetached()
                        || (getActivity() != null && getActivity().isFinishing())) {
                    log("FeedFragment", "Loading interupted");
                    return;
                }
                hasLoaded = true;
                if (category != null) {
                    log("FeedFragment","categoryId: "+category.id);
                    // The network delta starts only after the database pass has finished, so this
                    // method never runs the two at the same time.
                    FeedLoadTask.startFeedLoad(FeedFragment.this, category.id, localId, roleId, profileId, showsItemAge(), false);
                } else {
                    log("FeedFragment","GetFeedTask didn't called because category is null.");
                }
                // Filter tabs appear only for categories whose type is segue_offers, and are set
                // up again on every reload that reaches this point.
                if (category != null && "segue_offers".equals(category.type)) {
                    setupFilterTabs();
                }
            }

            @Override
            protected void onPreExecute() {
                startRefreshing();
            }
        }.execute();

    }

    /**
     * Does nothing until the fragment has a view containing tab_view; otherwise makes the tab row
     * visible and fills it with three tabs.
     */
    public void setupFilterTabs() {
        View view = getView();
        if (view == null) {
            return;
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_view);
        if (tabLayout == null) {
            return;
        }

        tabLayout.setVisibility(View.VISIBLE);

        String allText = getString(R.string.feed_filter_all);
        String shopText = getString(R.string.feed_filter_shop);
        String foodText = getString(R.string.feed_filter_food);

        // The pager is never added to the layout; it exists only so setupWithViewPager can create
        // one tab per page, titled by getPageTitle.
        ViewPager pager = new ViewPager(getContext());
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @NonNull
            @Override
            public Object instantiateItem(@NonNull final ViewGroup container, int position) {
                // Pages have no views: each page object is just its position as an Integer, which
                // isViewFromObject accepts for any view.
                return position;
            }

            @Override
            public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
                return object instanceof Integer;
            }

            @Override
            public void destroyItem(@NonNull final ViewGroup container, int position, @NonNull final Object object) {

            }

            @Override
            public int getCount() {
                // Three pages give the All, Shop and Food tabs at positions 0, 1 and 2.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return allText;
                } else if (position == 1) {
                    return shopText;
                } else if (position == 2) {
                    return foodText;
                } else {
                    return "";
                }
            }
        };
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // The old constraint is cleared first, then setFilterText is given the tab's
                // filter: position 0 passes null, 1 passes shop and 2 food, and the adapter filter
                // is rerun with whatever constraint the adapter then holds.
                adapter.setConstraint(null);
                switch (tab.getPosition()) {
                    case 0:
                        setFilterText(null);
                        break;
                    case 1:
                        setFilterText("shop");
                        break;
                    case 2:
                        setFilterText("food");
                        break;
                }
                if (adapter != null) {
                    adapter.getFilter().filter(adapter.getConstraint());
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onShortRefresh() {
        // A refresh already running makes this a no-op, so repeated pulls do not start parallel
        // database and network loads.
        if (!isRefreshing()) {
            startRefreshing();
            refreshAdapter();
            reloadFeed();
        }
    }

    @Override
    public void logDebug(String msg) {
        log("FeedFragment", msg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadFeed();
    }

    @Override
    public ArrayList<DBStream> getItems() {
        // Only positive ids are queried, with rows in the category's orderBy; a null category or
        // an id of 0 or less yields an empty list.
        if (category != null && category.id > 0) {
            log("CATEGORY_ID", String.valueOf(category.id));
            Context context = getContext();
            return DBStream.queryByCategory(context, category.id, localId, roleId, category.orderBy);
        }
        return new ArrayList<>();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StreamItem item) {
        // Items are ignored unless their label equals this fragment's screen name, which
        // FeedLoadTask sets from its host, and unless they carry a link row.
        if (item == null || !getScreenName().equals(item.getLabel()) || category == null) {
            return;
        }
        if (item.getStreamScl() == null) {
            return;
        }

        // The link row's category decides ownership, so an item posted under the same label but
        // linked to another category is only logged.
        if (item.getStreamScl().getCategoryid() == category.id) {
            log("FeedFragment", "item caught streamid: " + item.getStream().getId());
            log("FeedFragment", "item caught title: " + item.getStream().getTitle());
            log("FeedFragment", "Item caught for this category!");
            if (adapter != null) {
                // A matching item means the list is no longer empty, so the empty view is removed
                // before the adapter changes.
                clearEmptyView();
                // Highlighted items already in earlier are updated there; other highlighted items
                // are added as new. Everything else goes through addEarlier.
                if (item.highlighted) {
                    if (adapter.isEarlier(item)) {
                        log("FeedFragment", "update item in Earlier");
                        adapter.replaceItem(item);
                    } else {
                        log("FeedFragment", "add item to New");
                        adapter.addNew(item);
                    }
                } else {
                    log("FeedFragment", "add item to Earlier");
                    adapter.addEarlier(item);
                }
            }
        } else {
            log("FeedFragment", "Item caught from other category!");
            if (item.getStream() != null) {
                log("FeedFragment", "      item caught streamid: " + item.getStream().getId());
                log("FeedFragment", "      item caught title: " + item.getStream().getTitle());
            }
        }
    }

    @Override
    public void onLongRefresh() {
        // Skipped while refreshing; it also needs a category and a context, otherwise it only logs
        // an error.
        if (!isRefreshing()) {
            log("FeedFragment", "clearAndReload");
            Context context = getContext();
            if (category != null && context != null) {
                startRefreshing();
                logDebug("count: " + getItemCount());

                // Each StreamItem shown is removed from the database through removeStreamEntry,
                // which drops the stream and its read state only when no other link rows keep
                // them; rows that are not StreamItems are skipped.
                for (int i = 0; i < getItemCount(); i++) {
                    logDebug("INDEX: " + i);
                    Object object = getItemAt(i);
                    if (object instanceof StreamItem) {
                        StreamItem streamItem = (StreamItem) object;
                        DBStream stream = streamItem.getStream();
                        if (stream != null) {
                            int streamid = stream.getId();
                            logDebug("DELETE ITEM WITH ID: " + streamid + " on position: " + i);
                            FeedLoadTask.removeStreamEntry(context, streamid, category.id, localId, roleId, profileId);
                        }
                    }
                }
                refreshAdapter();
                log("PROFILE_ID", "in feed fragment: " + String.valueOf(profileId));
                // Resetting the stored time to 0 makes the following FeedLoadTask request since=0,
                // so the server sends the whole category instead of a delta.
                CategoryHistory.create(getContext(), new CategoryHistory(category.id, localId, profileId, roleId, "0"));
                log("FeedFragment","categoryId: "+category.id);
                FeedLoadTask.startFeedLoad(this, category.id, localId, roleId, profileId, showsItemAge(), false);
            } else {
                Logger.error("FeedFragment","clearAndReload didn't called because category is null.");
            }
        }
    }

    @Override
    public boolean showsStars() {
        // Stars are hidden only when ThemeHelper.isAppId32() is true.
        return !ThemeHelper.isAppId32();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntPair pair) {
        // pair.first is a stream id and pair.second a category id, as FeedLoadTask builds them for
        // deleted items and for saved items that are not sticky; only pairs for this category
        // remove the stream from the Earlier section.
        if (pair == null || category == null) {
            return;
        }

        if (pair.second == category.id) {
            if (adapter != null) {
                log("FeedFragment", "DELETE ITEM");
                adapter.removeEarlierId(pair.first);
            }
        } else {
            log("FeedFragment", "order to DELETE from other category!");
        }
    }

    @Override
    public boolean canLongRefresh(){
        return true;
    }

    @Override
    public boolean canShortRefresh(){
        return true;
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_feed;
    }

    @Override
    public boolean usesCategoryArgs(){
        return true;
    }

    @Override
    public boolean sendsAnalytics() {
        return true;
    }
}
