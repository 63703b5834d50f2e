/*
 * Fetches the profile again and makes the account whose localId matches the requested one the
 * logged-in account. The fetch runs off the main thread. The matching id is written to the
 * "localid" preference, and the login is then saved with the stored e-mail and password and the
 * fetched profile. The static start method is the only way in. The Listener hears the outcome
 * through onPostExecute, and it gets onSuccess only when both the fetch and the save succeed.
 */
package com.fenvaza.mallcomm.profile2;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;

import org.json.JSONObject;

/**
 * Reads the profile again (profiles/get) and saves it with the given store as the chosen one, for a
 * store that the profile gained on the server after login. The listener is told on the main thread.
 */
public class ProfileReloadTask extends AsyncTask<Void, Void, ApiResult> {
    private final int localId;
    private final Listener listener;

    private ProfileReloadTask(int localId, Listener listener) {
        this.localId = localId;
        this.listener = listener;
    }

    public static void start(int localId, Listener listener) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new ProfileReloadTask(localId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        // await() is called here on the background thread, so the main thread is not held while
        // the reply is awaited.
        ApiResult result = ApiCalls.ProfileApi.getProfile().await();
        // A failed call is returned as it is, so the listener sees the server's own failure rather
        // than Unknown.
        if (!result.isSuccess() || result.getJson() == null) {
            return result;
        }
        try {
            JSONObject profile = result.getJson().getJSONObject("results");
            for (UserAccount account : UserAccount.fromJsonArray(JsonHelper.getJsonArray(profile, "accounts"))) {
                // When no account matches, or saveLogin returns false for every match, the loop
                // ends and the method falls through to Unknown.
                if (account.localId == localId) {
                    // saveLogin prefers the stored localid.
                    MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                            .edit().putInt("localid", localId).commit();
                    // commit() returns only after the preference is written, so saveLogin below
                    // already sees the new localid.
                    ProfileStore store = ProfileStore.getInstance();
                    if (new AppHelper().saveLogin(store.getEmail(), store.getPassword(), profile)) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing problem, such as a reply without "results", is reported here and becomes
            // Unknown.
            MallcommApplication.reportException(e);
        }
        return ResultCode.Unknown.toResult();
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        // onPostExecute runs on the main thread, so the listener is always called there.
        if (result.isSuccess()) {
            listener.onSuccess();
        } else {
            listener.onFailure(result);
        }
    }

    public abstract static class Callback {
    }

    public interface Listener {
        void onSuccess();

        void onFailure(ApiResult result);
    }
}
