/*
 * Syncs one category's content feed into the local database. It asks the server for changes since
 * the time stored in CategoryHistory, removes the streams listed as deleted, and saves or updates
 * those listed as new. It then stores the server's timestamp for the next request. Removed items
 * are announced on the EventBus as stream and category id pairs. Saved items go out as a
 * StreamItem when sticky and as such a pair otherwise. When the task was given push extras, a
 * notification is posted after the sync has run.
 */
package com.fenvaza.mallcomm.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager;
import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager.NotificationPayload;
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
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.ContentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedTask extends AsyncTask<String, Void, JSONArray> {
    private Activity activity;
    private int categoryId;
    private Context context;
    private int centreId;
    private Map<String, String> extraParams;
    private int localId;
    private boolean reloadAll;
    private int roleId;
    /**
     * A Boolean rather than a boolean so it can be null; it is passed unchanged to
     * StreamItem.refreshState.
     */
    private Boolean readFilter = null;

    public GetFeedTask(Context context, int categoryId, int localId, int roleId, int centreId, Map<String, String> extraParams, Boolean readFilter, boolean reloadAll) {
        Logger.debug("GetFeedTask", "start with context");
        this.context = context;
        this.categoryId = categoryId;
        this.localId = localId;
        this.roleId = roleId;
        this.centreId = centreId;
        this.extraParams = extraParams;
        this.readFilter = readFilter;
        this.reloadAll = reloadAll;
    }
    /**
     * Reads the "new" array. A missing key throws a JSONException, which is caught here, so
     * nothing is saved. An empty array returns before any database work.
     */
    public static void saveNewItems(Context context, JSONObject json, int categoryId, int localId, int roleId, int centreId, Boolean readFilter, boolean reloadAll, String param) {
        try {
            // A category id of -1 takes its category from the items. After the loop it holds the
            // positive category id of the last valid item: items with ids 3, 0 and 7 give 7. That
            // id is then used for sorting, state refresh and events.
            boolean isInterest = categoryId == -1;
            JSONArray newResults = json.getJSONArray("new");
            Logger.debug("GetFeed", "count new items: " + newResults.length());

            if (newResults.length() <= 0) {
                return;
            }

            ArrayList<ContentItem> infos = new ArrayList<ContentItem>();
            for (int i = 0; i < newResults.length(); i++) {
                // An entry that is not an object gives null and is skipped like an invalid one.
                JSONObject result = newResults.optJSONObject(i);
                ContentItem info = ContentItem.fromJson(result);
                if (info != null) {
                    infos.add(info);
                    if (isInterest && info.categoryId > 0) {
                        categoryId = info.categoryId;
                    }
                }
            }

            Category category = CategoryManager.getInstance().getCategory(categoryId);
            // Sorting follows the category's orderBy, or an empty order when the category is
            // unknown; the pinned sort runs second.
            DBStream.sortInfos(infos, category != null ? category.orderBy : "");
            DBStream.sortInfosByPinned(infos);

            for (ContentItem item : infos) {
                DBStream stream = DBStream.merge(context, item);
                // An item that merges to no stream is skipped and posts no event.
                if (stream == null) {
                    continue;
                }

                Logger.debug("GetFeed", "streamid: " + stream.getId());

                int queryResult = DBStream.save(context, stream);
                // A save result of 1 marks a new row, and only then are Read and Favourite rows
                // added with zero values. Updates leave those rows as they are. Any other result
                // is treated as an update.
                if (queryResult == 1) {
                    Logger.debug("GetFeed", "was created; I am adding read and favourites rows.");
                    Read.addIfAbsent(context, new Read(stream.getId(), 0, centreId));
                    Favourite.createIfAbsent(context, new Favourite(centreId, stream.getId(), 0, 0));
                } else {
                    Logger.debug("GetFeed", "was updated only");
                }

                // The StreamScl row links the item to this localId and roleId. deleteItems removes
                // a stream only when none of these rows are left for it.
                StreamScl scl = StreamScl.addOrUpdate(context, new StreamScl(item, localId, roleId));
                StreamItem postItem = new StreamItem(stream, true, centreId, param, true);
                postItem.setStreamScl(scl);
                postItem.refreshState(context, readFilter, categoryId, localId, roleId, reloadAll);

                Logger.debug("GetFeed", "post: " + postItem.getStream().getId());
                Logger.debug("GetFeed", "before post: " + (postItem.getStreamScl() != null));

                if (postItem.isSticky()) {
                    EventBus.getDefault().post(postItem);
                } else {
                    EventBus.getDefault().post(new IntPair(stream.getId(), categoryId));
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Each id in "deleted" first posts its stream and category pair, then loses its StreamScl rows
     * for this category, local and role. The stream row itself is removed only when no StreamScl
     * row for it remains at all. The Read row for centreId is removed when none remains for this
     * local and role. A missing "deleted" key throws a JSONException, which is caught here, and
     * nothing is removed.
     */
    public static void deleteItems(Context context, JSONObject json, int categoryId, int localId, int roleId, int centreId) {
        try {
            JSONArray ids = json.getJSONArray("deleted");
            for (int i = 0; i < ids.length(); i++) {
                // An id that is not a number is skipped; the other ids are still removed.
                int streamId = ids.optInt(i);
                if (streamId <= 0) {
                    continue;
                }

                EventBus.getDefault().post(new IntPair(streamId, categoryId));
                StreamScl.deleteMatching(context, streamId, categoryId, localId, roleId);
                if (StreamScl.findByStream(context, streamId).size() == 0) {
                    DBStream.deleteById(context, streamId);
                }

                if (StreamScl.findByStreamLocalRole(context, streamId, localId, roleId).size() == 0) {
                    Read.deleteByStreamAndProfile(context, streamId, centreId);
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the thread pool, so fetches for several categories can overlap instead of queueing
     * on the default serial executor. When the pool refuses the task, the fetch is dropped and
     * only the stack trace is printed.
     */
    public static void fetch(Context context, int categoryId, int localId, int roleId, int centreId, Map<String, String> extraParams, Boolean readFilter, boolean reloadAll) {
        try {
            new GetFeedTask(context, categoryId, localId, roleId, centreId, extraParams, readFilter, reloadAll).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The timestamp string is stored unchanged, but only if it parses as a positive long. "0" or a
     * negative value is ignored. A non-numeric value or a missing key is caught and printed.
     */
    public static void saveTimestamp(Context context, JSONObject json, int categoryId, int localId, int centreId, int roleId) {
        try {
            String timestamp = json.getString("timestamp");
            if (AppHelper.isDebug()) {
                Logger.debug("Timestamp", "now:" + timestamp);
            }

            long timestampLong = Long.parseLong(timestamp);

            if (timestampLong > 0L) {
                CategoryHistory.create(context, new CategoryHistory(
                        categoryId, localId, centreId, roleId, timestamp));
            }

        } catch (JSONException | NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected JSONArray doInBackground(String... arg0) {
        try {
            // With no history, the request asks for changes since 0.
            String lastViewTime = "0";
            Logger.debug("FeedActivity", "check categoryHistory");

            CategoryHistory categoryHistory = CategoryHistory.find(
                    context,
                    categoryId,
                    localId,
                    centreId,
                    roleId
            );

            Logger.debug("FeedActivity", "categoryHistory: " + (categoryHistory != null));
            if (categoryHistory != null) {
                lastViewTime = categoryHistory.getLastViewedTime();
            }

            Logger.debug("FeedActivity", "last_viewed_time: " + lastViewTime);
            if(AppHelper.isDebug()) Logger.debug("Timestamp", "last_view:"+lastViewTime);

            AppHelper appHelper = new AppHelper(context);
            // The request carries the category id and the since value, for example categoryid=5
            // and since=0 on a first sync.
            String authUri = appHelper.buildDefaultUrl("content/get/",
                    "categoryid=" + categoryId, "since=" + lastViewTime);
            Logger.debug("FeedActivity", "authUri: " + authUri);

            JSONObject results = JsonHelper.fetchJsonNoRedirect(authUri);
            // A reply without a "results" object changes nothing, including the stored timestamp.
            // Deletions run before new items and the timestamp is written last, so the next
            // request starts from the server time of this reply.
            if(results.has("results")) {
                Logger.debug("FeedActivity", "I have results");
                results = results.getJSONObject("results");
                deleteItems(context, results, categoryId, localId, roleId, centreId);
                saveNewItems(context, results, categoryId, localId, roleId, centreId, readFilter, reloadAll, "");
                saveTimestamp(context, results, categoryId, localId, centreId, roleId);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException em) {
            em.printStackTrace();
        }
        // The feed is written to the database rather than returned, so the result is always null.
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray things) {
        Logger.debug("GetFeedTask", "updated");

        if(activity!=null) {
            Logger.debug("GetFeedTask", "activity != null");
        } else {
            Logger.debug("GetFeedTask", "notification");
            // Push extras become a notification only after the sync, so the notification appears
            // once its content has been stored.
            if(extraParams != null) {
                NotificationPayload payload = new NotificationPayload();
                payload.parseFromPushMap(extraParams);

                Logger.debug("GetFeedTask", String.valueOf(payload.streamId));

                Logger.debug("GetFeedTask", "send");
                AppNotificationManager.getInstance().postNotification(context, payload);

                MainActivity mainActivity = MainActivity.getInstance();
                if(mainActivity != null) mainActivity.onNotificationPosted();
            }
        }
    }
}
