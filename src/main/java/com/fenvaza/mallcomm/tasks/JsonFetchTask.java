/*
 * Fetches JSON from a URL on a worker thread and can reload badge counts afterwards; the parsed
 * object is returned to onPostExecute.
 */
package com.fenvaza.mallcomm.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;

import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<String, Integer, JSONObject> {
    private boolean trackBadge = false;

    public JsonFetchTask() {
    }

    public JsonFetchTask(boolean trackBadge) {
        this.trackBadge = trackBadge;
    }

    public static void start(String uri) {
        // From API 11 up, the thread pool lets several fetches run at once. start always uses the
        // constructor without badge tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new JsonFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        } else {
            new JsonFetchTask().execute(uri);
        }
    }

    @Override
    protected JSONObject doInBackground(String... arg0) {
        // On failure this empty object is returned. Badge counts are reloaded only after a fetch
        // that did not throw.
        JSONObject results = new JSONObject();
        try {
            results = JsonHelper.fetchJsonNoRedirect(arg0[0]);
            if (this.trackBadge) {
                BadgeManager.reloadCounts();
            }
        } catch (Exception ex) {
            AppHelper.logException(ex, Thread.currentThread().getStackTrace()[2]);
            Logger.debug("ZEPHYR", "URL:" + arg0[0]);
        }
        return results;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(JSONObject result) {
    }
}
