/*
 * Shows the user's favourite streams, read from the local database through getItems, inside the
 * shared ItemListFragment list. Reloading is synchronous: onShortRefresh repopulates the list on
 * the calling thread and picks the empty message, and markNeedsReload defers that reload to the
 * next onStart or onResume. getScreenName both returns the favourites API path and rewrites the
 * shared category fields, and onEvent compares that path with each posted StreamItem label to
 * decide whether to add it as new.
 */
package com.fenvaza.mallcomm.feed;

import android.os.Bundle;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavouritesFragment extends ItemListFragment {

    /**
     * Set by markNeedsReload and cleared by onShortRefresh, so a marked reload runs once at the
     * next onStart or onResume even though both of them check it.
     */
    private boolean needsReload = false;

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("TAB", "onResume: Favourites");
        if (needsReload) {
            onShortRefresh();
        }
    }

    @Override
    public String getScreenName() {
        super.getScreenName();

        CategoryInfo dataValue = getCategoryInfo();
        if (dataValue != null) {
            category.name = dataValue.getTitle();
        } else {
            category.name = MallcommApplication.getStringResource(R.string.favourite);
        }
        // -1 matches the aggregated-category id that FeedLoadTask.saveNewItems checks for.
        category.id = -1;
        category.showItemAge = false;
        category.type = SegueType.app_favourites.toString();
        return ApiPath.FAVOURITES.getPath();
    }

    public void markNeedsReload() {
        needsReload = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("TAB", "onStart: Favourites");
        if (needsReload) {
            onShortRefresh();
        }
    }

    @Override
    public boolean hasCustomActionBar() {
        // Asking whether the action bar is custom also reloads the list, so every caller of this
        // check triggers a database read.
        onShortRefresh();
        return true;
    }

    @Override
    protected boolean sendsAnalytics() {
       return true;
    }

    @Override
    protected boolean showsStars() {
        return true;
    }

    @Override
    public void onShortRefresh() {
        needsReload = false;
        startRefreshing();
        refreshAdapter();
        // populateItems returning true pairs with the blank message and false with no_items_found,
        // the same sense FeedFragment gives it by treating its negation as empty.
        if(populateItems())
            showEmptyMessage(R.string.empty_string);
        else
            showEmptyMessage(R.string.no_items_found);
        stopRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public ArrayList<DBStream> getItems(){
        return DBStream.findFavourites(getContext(), localId, roleId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StreamItem item) {
        // getScreenName re-runs its category updates on every event; an item reaches the adapter
        // only if its label is the favourites API path.
        if (getScreenName().equals(item.getLabel())) {
            if (adapter != null) {
                Logger.debug("FavouritesFragment", "add item: " + item.getStream().getTitle());
                adapter.addNew(item);
            }
        }
    }

    @Override
    protected Boolean showsItemAge() {
        return false;
    }

    @Override
    public boolean canLongRefresh(){
        return false;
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
    protected boolean usesCategoryArgs(){
        return false;
    }
}
