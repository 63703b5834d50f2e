/*
 * Keeps one static copy of the quick-share category tree, together with the fetch that is
 * currently allowed to replace it. Every member is guarded by the class lock. refresh records its
 * fetch as current, and the fetch's listener stores the result only while that fetch is still
 * current. A reset, or a later refresh, therefore causes the older result to be dropped.
 */
package com.fenvaza.mallcomm.share;

import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;
import com.fenvaza.mallcomm.selection.CategoryResult;

/**
 * Holds the categories that accept quick shares, as served by categories/quickshare. ManagerBase
 * refreshes it with the other managers and resets it when the account changes.
 */
public class ShareManager {
    private static ResultTask task;
    private static Category categories;

    /**
     * Fetches the quick-share categories in the background. A failed call keeps the categories
     * already held.
     */
    public static synchronized void refresh() {
        final ResultTask fetch = ApiCalls.CategoryApi.getQuickShareCategories();
        // The task is recorded before the fetch starts, so the listener's identity check below
        // always compares against this fetch or a newer one.
        task = fetch;
        fetch.startInBackground(new ResultListener() {
            @Override
            public void onResult(ApiResult result) {
                synchronized (ShareManager.class) {
                    // A reset or a newer refresh since this one started wins.
                    if (task == fetch && result.isSuccess() && result.getData() instanceof CategoryResult) {
                        // A success whose data is not a CategoryResult is skipped, leaving the
                        // previous tree in place.
                        categories = ((CategoryResult) result.getData()).getCategories();
                    }
                }
            }
        });
    }

    /**
     * Drops the held categories and any fetch still running, so nothing of the previous account
     * remains.
     */
    public static synchronized void reset() {
        if (task != null) {
            // Even if the cancelled fetch still delivers a result, task is null by then, so the
            // listener does not store it.
            task.cancel(true);
            task = null;
        }
        categories = null;
    }

    /**
     * The root of the quick-share categories, or null before the first successful refresh.
     */
    public static synchronized Category getCategories() {
        return categories;
    }
}
