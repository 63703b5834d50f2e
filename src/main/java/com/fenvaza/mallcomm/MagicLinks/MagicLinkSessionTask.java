/*
 * Runs the session for a link in the background. It stores the centre, local and role ids in the
 * "UserPrefs" preferences and sets the profile id in ProfileHelper and ProfileStore. It then
 * ensures a device id, fetches the profile, passes its "results" to AppHelper.saveLogin and checks
 * policies. The return value selects what onPostExecute does: null, from a network issue or an
 * exception, shows a retry dialog that runs a new task. Any non-null result goes through the
 * switch, where Success sends the device status, launches MainActivity and finishes, and every
 * other type shows a toast and finishes.
 */
package com.fenvaza.mallcomm.MagicLinks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;

import org.json.JSONObject;

// stores the link's account, loads the profile and then opens the main screen
public class MagicLinkSessionTask extends AsyncTask<Void, Void, ApiResult>
{
    /**
     * Held for the task's whole run and used as the context for saveLogin, the retry dialog,
     * toasts and finish().
     */
    private ActivityMagicLinks activity;
    private MagicLinkParams magicLink;

    public MagicLinkSessionTask(ActivityMagicLinks activity, MagicLinkParams magicLink)
    {
        this.activity = activity;
        this.magicLink = magicLink;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected ApiResult doInBackground(Void... params)
    {
        try
        {
            SharedPreferences prefs = MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("centreid", magicLink.centreId);
            editor.putInt("localid", magicLink.localId);
            editor.putInt("roleid", magicLink.roleId);
            // The profile id is set in memory and in ProfileStore, and commit() writes the ids
            // synchronously on this background thread, all before getProfile is requested.
            ProfileHelper.getInstance().profile.id = magicLink.profileId;
            ProfileStore.getInstance().setProfileId(magicLink.profileId);
            editor.commit();

            AppHelper.ensureDeviceId();

            ApiResult result = ApiCalls.ProfileApi.getProfile().await();
            if (result.isSuccess() && result.getJson() != null)
            {
                JSONObject root = result.getJson().getJSONObject("results");

                AppHelper appHelper = new AppHelper(activity);
                // saveLogin gets two empty strings and the profile JSON. On false a fresh
                // ApiResult is returned instead of null, so onPostExecute takes the switch and not
                // the retry dialog.
                if (!appHelper.saveLogin("", "", root))
                    return new ApiResult();

                PolicyHelper.checkPolicies();
            }
            else
            {
                // Only network issues map to null and so to a retry; other failures are returned
                // unchanged and end with a toast.
                if (result.isNetworkIssue())
                    return null;
            }

            return result;
        }
        catch (Exception e)
        {
            MallcommApplication.reportException(e);
        }

        // Exceptions are reported and also return null, so they too lead to the retry dialog.
        return null;
    }

    @Override
    protected void onPostExecute(ApiResult result)
    {
        if (result == null)
        {
            DialogHelper.showRetryDialog(activity, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // An AsyncTask instance can run only once, so a retry builds a new task. This
                    // one uses execute(), the serial executor, unlike the thread-pool launches
                    // elsewhere.
                    new MagicLinkSessionTask(activity, magicLink).execute();
                }
            });
        }
        else
        {
            switch (result.getType())
            {
                default:
                    result.showToast(activity);
                    activity.finish();
                    break;

                case Success:
                    AnalyticsRequests.sendDeviceStatusOne();
                    MainActivity.launch(activity);
                    activity.finish();
                    break;
            }
        }
    }
}
