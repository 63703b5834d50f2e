/*
 * Keeps per-category badge counts for the signed-in profile and account, merging locally stored
 * increments in Badge rows with counts fetched from the server. A single instance, created on
 * first use from the ProfileHelper profile, holds both maps and a BadgeRegistry of category trees
 * that turn those counts into totals per scope. Fetching, on the caller's thread or on an
 * AsyncTask, clears and refills the server counts and recalculates every cached tree. It then asks
 * MainActivity to refresh its badges on the UI thread. onLogin swaps the local rows and drops the
 * trees and server counts when the profile or account changes.
 */
package com.fenvaza.mallcomm.Badging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;

import com.fenvaza.mallcomm.DataBaseWithORM.Badge;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BadgeManager
 *
 * Keeps the local and server badge counts per category for the current profile.
 */
public class BadgeManager {

    private static final String TAG = "BadgeCounts";

    /**
     * Holder idiom: the instance, and so the profile lookup in the constructor, is created on the
     * first getInstance call, and class loading makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final BadgeManager INSTANCE = new BadgeManager();
    }

    public interface Callback {
        void onComplete();
    }

    private int userId;
    private int mallId;

    private BadgeRegistry registry = new BadgeRegistry();
    /**
     * Local increments per category id, guarded by its own lock.
     */
    private final SparseArray<Badge> badges = new SparseArray<>();
    /**
     * Server count per category id, guarded by its own lock, which getTotalCount takes before the
     * badges lock.
     */
    private final HashMap<Integer, Integer> serverCounts = new HashMap<>();

    public static void refreshUi(final Callback callback) {
        // The callback runs before the UI refresh, on whatever thread called this.
        if (callback != null)
            callback.onComplete();

        final MainActivity activity = MainActivity.getInstance();

        if (activity != null) {
            // On the main thread refreshBadges runs directly; otherwise it is posted through
            // runOnUiThread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                activity.refreshBadges();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.refreshBadges();
                    }
                });
            }
        }
    }

    private int getBadgeCount(int categoryId) {
        synchronized (badges) {
            Badge b = badges.get(categoryId);
            // Categories with no stored row count as zero.
            return b != null ? b.getIncrement() : 0;
        }
    }

    public static BadgeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Fetch counts from the server and update the UI
     */
    public static void reloadCounts() {
        fetchCounts(MallcommApplication.getAppContext(), null);
    }

    /**
     * Fetch counts synchronously
     *
     * @param context application context
     */
    public static void fetchCounts(Context context, Callback callback) {
        JSONObject json = new JSONObject();
        String url;
        try {
            AppHelper helper = new AppHelper(context);
            url = helper.buildDefaultUrl("categories/badges/");
            // On any failure json stays the empty object; its missing results array leaves the
            // server counts cleared by applyServerCounts.
            json = JsonHelper.fetchJsonNoRedirect(url);
        } catch(Exception e) {
            MallcommApplication.reportException(e);
        }
        // Runs even after a failed fetch, so a failure shows as zero server counts rather than
        // stale ones.
        getInstance().applyServerCounts(context, json);
        refreshUi(callback);
    }

    /**
     * Fetch counts asynchronously
     *
     * @param context application context
     */
    public static void fetchCountsAsync(Context context, Callback callback) {
        CountsFetchTask task = new CountsFetchTask(context, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    public BadgeManager() {
        ProfileHelper ph = ProfileHelper.getInstance();
        // Requires ProfileHelper to already hold a profile and an active account when the instance
        // is first requested.
        this.userId = ph.profile.id;
        this.mallId = ph.activeAccount.localId;

        Logger.debug(TAG,"Init: " + this.userId + ", " + this.mallId);

        // load up the database for each category that has a badge
        List<Badge> badgeList = Badge.findAllForProfile(this.userId, this.mallId);
        for(Badge badge : badgeList) {
            this.badges.put(badge.getCategoryId(), badge);
        }
    }

    public void clearAll() {
        synchronized (this.badges) {
            this.badges.clear();
            // Badge.clearAll is also called for the stored rows while the lock is held.
            Badge.clearAll();
        }
    }

    public void clearRegistry() {
        this.registry.clear();
    }

    public int getCountFor(Object key, int serverId) {
        // Returns zero while there are no counts at all, without building a tree.
        if (this.serverCounts.size() > 0 || this.badges.size() > 0) {
            BadgeNode node = this.registry.getTree(key);
            if (node != null)
                return node.getCount(serverId);
        }
        return 0;
    }

    public int getTotalCount(int serverId) {
        synchronized (this.serverCounts) {
            Integer serverCount = this.serverCounts.get(serverId);
            // Example: a server count of 3 plus a local increment of 2 gives 5, and a category
            // absent from both gives 0. The badges lock is taken inside the serverCounts lock.
            return (serverCount == null ? 0 : serverCount) + BadgeManager.getInstance().getBadgeCount(serverId);
        }
    }

    public int getTotalFor(Object key) {
        if (this.serverCounts.size() > 0 || this.badges.size() > 0) {
            BadgeNode node = this.registry.getTree(key);
            if (node != null)
                return node.getTotal();
        }
        return 0;
    }

    public void incrementBadge(int categoryId, int increment) {
        // A zero increment is ignored, so no row is created for it; negative values are added as
        // they are.
        if(increment != 0) {
            synchronized (this.badges) {
                Badge badge = this.badges.get(categoryId);
                if(badge == null) {
                    // The first increment for a category creates and keeps a new row for the
                    // current user and mall.
                    badge = new Badge(this.userId, this.mallId, categoryId);
                    this.badges.put(categoryId, badge);
                }

                badge.addIncrement(increment);
                // Each change is saved straight away.
                badge.save();

                Logger.debug(TAG, "badgeIncrement: " + badge.increment);
            }
        }
    }

    public void onLogin(int userId, int mallId) {
        synchronized (this.badges) {

            // if nothing has changed, then just return
            if (this.userId == userId && this.mallId == mallId)
                return;

            Logger.debug(TAG, "onLogin: " + userId + ", " + mallId);

            this.userId = userId;
            this.mallId = mallId;

            // clear the current badge list and then re-load all for the new profile/account
            this.badges.clear();
            List<Badge> badgeList = Badge.findAllForProfile(this.userId, this.mallId);
            for(Badge badge : badgeList) {
                this.badges.put(badge.getCategoryId(), badge);
            }

            // ensure next time the counts have to be re-loaded
            this.registry.clear();
            this.serverCounts.clear();
        }
    }

    public void putServerCount(int categoryId, int count) {
        synchronized (this.serverCounts) {
            // The lock is reentrant, so the call from applyServerCounts, which already holds it,
            // does not block.
            this.serverCounts.put(categoryId, count);
        }
    }

    public void recomputeTotals() {
        // Only trees already built are recalculated; others are built fresh when first requested.
        this.registry.recalculateAll();
    }

    public void removeBadge(int categoryId) {
        synchronized (this.badges) {
            Badge badge = this.badges.get(categoryId);
            if(badge != null) {
                this.badges.remove(categoryId);
                badge.delete();
            }
        }
    }

    /**
     * Apply counts from the server to the local structure
     *
     * @param context the current app context
     * @param json the json structure containing server id/count pairs
     */
    public void applyServerCounts(Context context, JSONObject json) {
        // Cleared before parsing, so a missing "results" array leaves no stale counts. Entries
        // read before a malformed one are kept. Readers wait until the counts are refilled.
        synchronized (this.serverCounts) {
            this.serverCounts.clear();

            // apply json data to the badge structure
            if (json != null) {
                try {
                    JSONArray results = json.getJSONArray("results");
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject entry = results.getJSONObject(i);
                            // A missing id or count throws and stops parsing; entries already read
                            // remain.
                            this.putServerCount(entry.getInt("id"), entry.getInt("count"));
                        }
                    }
                } catch (JSONException e) {
                    // continue
                }
            }
        }

        // run through all trees and re-calculate the counts
        this.recomputeTotals();
    }

    /**
     * Inner Classes
     */

    @SuppressLint("CommitPrefEdits")
    private static class CountsFetchTask extends AsyncTask<String, Void, JSONObject> {
        Context context;
        Callback callback;
        public CountsFetchTask(Context context, Callback callback){
            super();
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // The fetch runs on a pool thread; a failure returns the empty object, so
            // onPostExecute still clears the counts.
            JSONObject json = new JSONObject();
            String url;
            try {
                AppHelper helper = new AppHelper(context);
                url = helper.buildDefaultUrl("categories/badges");
                json = JsonHelper.fetchJsonNoRedirect(url);
            } catch(Exception e) {
                AppHelper.logException(e, Thread.currentThread().getStackTrace()[2]);
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            try {
                // Runs on the main thread, so counts are applied and the UI refreshed there; any
                // exception is reported rather than thrown.
                BadgeManager.getInstance().applyServerCounts(this.context, json);
                refreshUi(this.callback);
            } catch(Exception e) {
                MallcommApplication.reportException(e);
            }
        }
    }

}
