package com.fenvaza.mallcomm.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls.ContentApi;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.result.ApiResult;

import org.json.JSONObject;

/**
 * Get an Item from its id
 */

public class GetItemTask extends AsyncTask<String, Integer, ApiResult> {

    private int itemId;
    private String itemKey;
    private NavigationTarget callback;

    private GetItemTask(int itemId, String itemKey, NavigationTarget callback) {
        this.itemId = itemId;
        this.itemKey = itemKey;
        this.callback = callback;
    }

    public static void start(int itemId, String itemKey, NavigationTarget callback) {
        // this is run on the thread pool so it does not interfere with other background tasks
        GetItemTask task = new GetItemTask(itemId, itemKey, callback);
        // execute() runs tasks one at a time on AsyncTask's shared serial executor, so this fetch
        // would wait behind other tasks; the thread pool lets it run alongside them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // opens offline message
    private void openOffline() {

        if (isCancelled()) {
            Logger.debug("GetItemAsync", "openOfflineItem() " + itemId);
        }
        else {
            // deliver the no internet message to the callback
            AppHelper.deliverNoInternet(MallcommApplication.getAppContext(), itemKey, callback);
        }
        return;
    }

    @Override
    protected ApiResult doInBackground(String... strings) {

        ApiResult result = null;

        // don't load item in background if cancelled
        if (!isCancelled()) {
            // This call runs synchronously on the background thread. A null result means the task
            // was cancelled before the request was made.
            result = ContentApi.getContent(itemId).await();
        }
        return result;
    }

    // result will be null if we failed to make the call
    @Override
    protected void onPostExecute(ApiResult result) {

        // org.json's getJSONObject throws JSONException when "results" is absent, so a missing key
        // lands in the catch below and goes to offline handling.
        try {

            // ensure result is present and the request was not cancelled
            if (result == null || isCancelled()) {
                openOffline();
            }
            // on success open the item described by "results"
            else if (result.isSuccess()){

                // A success with no JSON delivers nothing to the callback; only the progress
                // dialog is dismissed.
                JSONObject json = result.getJson();
                if (json != null) {

                    JSONObject storyJson = json.getJSONObject("results");
                    if (storyJson != null) {

                        // create the item from the json
                        ContentItem item = ContentItem.fromJson(storyJson);

                        // ok let's open this item
                        AppHelper.openNewStream(MallcommApplication.getAppContext(), itemKey, item, callback);
                    }
                }
            }
            else if (result.isUnauthorised()) {

                // valid request, but user does not have permission to view the content
                AppHelper.deliverNoPermission(itemKey, callback);
            }
            // unexpected response - perhaps offline?
            else if (result.isNetworkIssue()) {
                openOffline();
            }
        } catch (Exception e) {

            // log the exception and fall back to the offline handling
            MallcommApplication.reportException(e);
            openOffline();
        }

        // always hide the progress
        BaseActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.dismissProgressDialog();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        BaseActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.showCancelableProgressDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not interrupt the request in progress. AsyncTask then
                    // calls onCancelled instead of onPostExecute.
                    GetItemTask.this.cancel(false);
                }
            });
        }
    }

}
