/*
 * Switches the user's active account. It writes savedSelection's centre, local and role ids to
 * preferences, sets the primary profile on the server, and reports the device role for selection's
 * ids. On success ProfileHelper switches to savedSelection. On any failure the preferences are set
 * back to selection's ids. The user then gets a retry dialog for network problems, or the result's
 * own dialog otherwise.
 */
package com.fenvaza.mallcomm.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.result.ApiResult;

public class SaveSelectionTask extends AsyncTask<Void, Integer, ApiResult> {
    private SharedPreferences prefs;
    private UserAccount savedSelection;
    private UserAccount selection;

    public static void execute(SharedPreferences prefs, UserAccount selection, UserAccount savedSelection) {
        new SaveSelectionTask(prefs, selection, savedSelection).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public SaveSelectionTask(SharedPreferences prefs, UserAccount selection, UserAccount savedSelection) {
        this.prefs = prefs;
        this.selection = selection;
        this.savedSelection = savedSelection;
    }

    @Override
    protected ApiResult doInBackground(Void... arg0) {
        // commit writes synchronously, so the new ids are in preferences before the profile
        // request is sent.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("centreid", this.savedSelection.centreId);
        editor.putInt("localid", this.savedSelection.localId);
        editor.putInt("roleid", this.savedSelection.roleId);
        editor.commit();

        ApiResult result = ApiCalls.ProfileApi.setPrimaryProfile()
                .await();
        // The device role request uses selection's ids, not savedSelection's, and is sent only
        // when the primary profile call succeeds.
        if (result.isSuccess()) {
            result = JsonHelper.fetchResult(AnalyticsRequests.buildDeviceRoleUrl(this.selection.centreId, this.selection.localId, this.selection.roleId), false);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        if (result.isSuccess()) {
            ProfileHelper.getInstance().switchAccount(SaveSelectionTask.this, SaveSelectionTask.this.savedSelection);
            return;
        }
        // This revert runs on the UI thread whichever step failed, so preferences end up holding
        // selection's ids.
        SharedPreferences.Editor editor2 = this.prefs.edit();
        editor2.putInt("centreid", this.selection.centreId);
        editor2.putInt("localid", this.selection.localId);
        editor2.putInt("roleid", this.selection.roleId);
        editor2.commit();
        // A dialog needs a screen: MainActivity.getContext() gives the main screen while it is up.
        if (result.isNetworkIssue()) {
            DialogHelper.showRetryDialog(MainActivity.getContext(), new DialogHelper.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry runs the whole sequence again with the same three arguments, including
                    // the preference writes.
                    SaveSelectionTask.execute(SaveSelectionTask.this.prefs, SaveSelectionTask.this.selection, SaveSelectionTask.this.savedSelection);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            result.showDialog(MainActivity.getContext());
        }
    }
}
