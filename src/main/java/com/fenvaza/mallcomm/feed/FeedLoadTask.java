/*
 * Brings one category's local database in line with the server and tells open lists what changed.
 * doInBackground reads the last-viewed time from CategoryHistory, requests content/get for the
 * category since that time, then in order deletes the streams the response lists as deleted,
 * merges the new ones, and stores the response timestamp, checking for cancellation between steps.
 * Every change is posted on the EventBus: an IntPair of stream and category id asks lists to
 * remove a stream, a StreamItem labelled with the host's screen name asks them to add or update
 * it. The host ItemListFragment is registered in onPreExecute and released in onPostExecute, which
 * also ends its refreshing state.
 */
package com.fenvaza.mallcomm.feed;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.DataBaseWithORM.CategoryHistory;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.Favourite;
import com.fenvaza.mallcomm.DataBaseWithORM.Read;
import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.ItemActivity.IntPair;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.fragments.MallcommFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedLoadTask extends AsyncTask<String, Void, JSONArray> {

    private Context context;
    /**
     * Starts at "0" and is replaced by the stored time in doInBackground; cancelLoad writes it
     * back, so a cancelled load leaves the history at the time it started from, or at 0 if it had
     * not been read yet.
     */
    String lastViewed = "0";
    private int categoryId;
    private int localId;
    private int roleId;
    private int profileId;
    private MallcommFragment host;
    private Boolean showItemAge = null;
    private boolean shouldRetainFavouriteOrder = false;

    public FeedLoadTask(MallcommFragment host, int categoryId, int localId, int roleId, int profileId, Boolean showItemAge, boolean shouldRetainFavouriteOrder) {
        Logger.debug("GetFeedTask", "start with fragment");
        // The context is taken from the host once, when the task is built, and used for all
        // database work in the background.
        context = host.getContext();
        this.categoryId = categoryId;
        this.localId = localId;
        this.roleId = roleId;
        Logger.debug("PROFILE_ID", "getFeedTask: " + String.valueOf(profileId));
        this.profileId = profileId;
        this.host = host;
        this.showItemAge = showItemAge;
        this.shouldRetainFavouriteOrder = shouldRetainFavouriteOrder;
    }

    /**
     * The order matters. This category's link row is removed first. The stream itself is deleted
     * only if no link rows remain in any category. Its read state is deleted only if none remain
     * for this localId/roleId pair.
     */
    public static void removeStreamEntry(Context context, int streamid, int categoryId, int localId, int roleId, int profileId) {
        StreamScl.deleteMatching(context, streamid, categoryId, localId, roleId);
        List<StreamScl> sclList = StreamScl.findByStream(context, streamid);
        if (sclList.size() == 0) {
            DBStream.deleteById(context, streamid);
        }
        List<StreamScl> sclListFinal = StreamScl.findByStreamLocalRole(context, streamid, localId, roleId);
        if (sclListFinal.size() == 0) {
            Read.deleteByStreamAndProfile(context, streamid, profileId);
        }
    }


    public static void startFeedLoad(MallcommFragment host, int categoryId, int localId, int roleId, int profileId, Boolean showItemAge, boolean shouldRetainFavouriteOrder) {
        try {
            // executeOnExecutor runs onPreExecute before handing off, so a rejected task has
            // already registered with the host but will never reach onPostExecute; refreshing is
            // stopped here instead.
            new FeedLoadTask(host, categoryId, localId, roleId, profileId, showItemAge, shouldRetainFavouriteOrder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            if (host != null) {
                if (host instanceof ItemListFragment) {
                    ((ItemListFragment) host).stopRefreshing();
                }
            }
            Logger.error("FeedActivity", e.getMessage());
        }
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        Logger.debug("GetFeedTask", "doInBackground");
        try {
            // Without a stored history row, since=0 is sent and the server is asked for the whole
            // category.
            lastViewed = "0";
            CategoryHistory ch = CategoryHistory.find(context, categoryId, localId, profileId, roleId);
            if (ch != null) {
                lastViewed = ch.getLastViewedTime();
            }
            if (AppHelper.isDebug()) {
                Logger.debug("Timestamp", "last_view:" + lastViewed);
            }

            String apiCall = new AppHelper(context).buildDefaultUrl("content/get/", "categoryid=" + categoryId, "since=" + lastViewed);
            // Cancellation is checked between each network and database step; a task cancelled
            // before the last step never stores the new timestamp, so the next load asks again
            // from the old time.
            if (isCancelled()) {
                return null;
            }
            JSONObject json = JsonHelper.fetchJsonNoRedirect(apiCall);
            // A response without results changes nothing and leaves the stored time as it was.
            if (json.has("results")) {
                if (isCancelled()) {
                    return null;
                }
                JSONObject results = json.getJSONObject("results");
                removeDeletedItems(context, results, categoryId, localId, roleId);
                if (isCancelled()) {
                    return null;
                }
                saveNewItems(context, results, categoryId, localId, roleId, showItemAge);
                if (isCancelled()) {
                    return null;
                }
                // The timestamp is written last, so it only advances once deletions and new items
                // have been stored.
                saveTimestamp(context, results, categoryId, localId, roleId, profileId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is always null; lists learn of changes only through the EventBus posts.
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray json) {
        Logger.debug("GetFeedTask", "onPostExecute");
        // AsyncTask calls this only for tasks that were not cancelled; a cancelled task is
        // finished by cancelLoad, which stops refreshing itself.
        if (host != null && host instanceof ItemListFragment) {
            Logger.debug("GetFeedTask", "with items one");
            ItemListFragment host = (ItemListFragment) this.host;
            host.clearTask(this);
            host.stopRefreshing();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.debug("GetFeedTask", "onPreExecute");
        if (host instanceof ItemListFragment) {
            ((ItemListFragment) host).setTask(this);
        }
    }

    /**
     * A missing or non-array deleted entry raises a JSONException that is caught here, so
     * doInBackground still goes on to the new items.
     */
    public void removeDeletedItems(Context context, JSONObject results, int categoryId, int localId, int roleId) {
        try {
            JSONArray deletedIds = results.getJSONArray("deleted");
            for (int i = 0; i < deletedIds.length(); i++) {
                if (isCancelled()) {
                    return;
                }
                // An id that is not a number is skipped; the other ids are still removed.
                int streamId = deletedIds.optInt(i);
                if (streamId <= 0) {
                    continue;
                }
                // The event goes out before the database rows are removed; subscribers run on the
                // main thread and drop the stream from Earlier by id.
                EventBus.getDefault().post(new IntPair(streamId, categoryId));
                removeStreamEntry(context, streamId, categoryId, localId, roleId, profileId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveTimestamp(Context context, JSONObject results, int categoryId, int localId, int roleId, int profileId) {
        try {
            // Only a positive numeric timestamp is stored: "0" or a negative value is ignored, and
            // text that is not a number is caught as NumberFormatException, leaving the previous
            // time in place.
            String timestamp_now = results.getString("timestamp");
            if (AppHelper.isDebug()) {
                Logger.debug("Timestamp", "now:" + timestamp_now);
            }
            if (Long.parseLong(timestamp_now) > 0) {
                Logger.debug("Timestamp", "write it to database");
                CategoryHistory.create(context, new CategoryHistory(categoryId, localId, profileId, roleId, timestamp_now));
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void saveNewItems(Context context, JSONObject results, int categoryId, int localId, int roleId, Boolean showItemAge) {
        try {
            // -1 stands for the aggregated category; each item then brings its own category
            boolean isAll = categoryId == -1;
            // A missing new array is a JSONException caught below; an empty one skips everything,
            // so categoryId stays unchanged.
            JSONArray newIds = results.getJSONArray("new");
            Logger.debug("GetFeed", "count new items: " + newIds.length());

            if (newIds.length() > 0) {

                ArrayList<ContentItem> itemInfos = new ArrayList<>();
                for (int i = 0; i < newIds.length(); i++) {

                    // An entry that is not an object gives null and is skipped like an invalid one.
                    ContentItem itemInfo = ContentItem.fromJson(newIds.optJSONObject(i));
                    if (itemInfo != null) {
                        itemInfos.add(itemInfo);
                        // With several valid items, categoryId ends as the last positive one:
                        // categories 4, 0 and 7 in that order leave 7, which then picks the
                        // orderBy and is passed to refreshState and the IntPair events.
                        if (isAll) {
                            if (itemInfo.categoryId > 0) {
                                categoryId = itemInfo.categoryId;
                            }
                        }
                    }

                }
                // An unknown category gives an empty orderBy.
                Category category = CategoryManager.getInstance().getCategory(categoryId);
                String orderBy = "";
                if (category != null) {
                    orderBy = category.orderBy;
                }

                DBStream.sortInfos(itemInfos, orderBy);
                DBStream.sortInfosByPinned(itemInfos);
                // Collections.sort is stable, so this final sort by pinned, highest first, keeps
                // the earlier order among equal values: pinned 2, 0, 2 become 2, 2, 0 with the two
                // 2s in their previous order.
                Collections.sort(itemInfos, (left, right) -> Integer.compare(right.pinned, left.pinned));

                for (ContentItem itemInfo : itemInfos) {
                    if (isCancelled()) {
                        return;
                    }
                    DBStream stream = DBStream.merge(context, itemInfo);
                    if (stream != null) {
                        Logger.debug("GetFeed", "streamid: " + stream.getId());
                        // A save result of 1 marks a newly created stream, which gets default read
                        // and favourite rows with zero values; updated streams keep their existing
                        // rows.
                        if (DBStream.save(context, stream) == 1) {
                            Logger.debug("GetFeed", "was created; I am adding read and favourites rows.");
                            Read.addIfAbsent(context, new Read(stream.getId(), 0, profileId));
                            Favourite.createIfAbsent(context, new Favourite(profileId, stream.getId(), 0, 0));
                        } else {
                            Logger.debug("GetFeed", "was updated only");
                        }
                        // The link row is built from the item, local id and role id;
                        // FeedFragment.onEvent compares its category with its own before accepting
                        // the item.
                        StreamScl streamRel = StreamScl.addOrUpdate(context, new StreamScl(itemInfo, localId, roleId));
                        // The label is the host's screen name, so only lists with that screen name
                        // accept the posted item.
                        StreamItem extendedItem = new StreamItem(stream, true, profileId, host.getScreenName(), true);
                        extendedItem.setStreamScl(streamRel);
                        extendedItem.refreshState(context, showItemAge, categoryId, localId, roleId, shouldRetainFavouriteOrder);
                        Logger.debug("GetFeed", "post: " + extendedItem.getStream().getId());
                        Logger.debug("GetFeed", "before post: " + (extendedItem.getStreamScl() != null));
                        // Sticky items are posted whole to be added or updated; others go out as
                        // an IntPair, which FeedFragment handles by removing the stream from
                        // Earlier.
                        if (extendedItem.isSticky()) {
                            EventBus.getDefault().post(extendedItem);
                        } else {
                            EventBus.getDefault().post(new IntPair(stream.getId(), categoryId));
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels without interrupting a running step, restores the stored last-viewed time from
     * lastViewed and stops the host's refreshing, since onPostExecute will not run for a cancelled
     * task.
     */
    public void cancelLoad() {
        cancel(false);
        CategoryHistory.create(context, new CategoryHistory(categoryId, localId, profileId, roleId, lastViewed));
        if (host instanceof ItemListFragment) {
            ((ItemListFragment) host).stopRefreshing();
        }
    }
}
