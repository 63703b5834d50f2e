/*
 * Turns an opened link into a login: onCreate parses the link's last path segment into an id, a
 * token and a region, shows the splash layout and starts MagicLinkLoginTask on the thread pool.
 * The task asks the server about the link in the background, then on the main thread reads the
 * "results" value into MagicLinkParams. It compares those ids and the region with the current
 * login state. It then either starts a MagicLinkSessionTask, logs out first, switches to another
 * stored account, reloads the profile, or simply opens the main screen. Unparsable links and
 * invalid or failed server answers finish the activity.
 */
package com.fenvaza.mallcomm.MagicLinks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.LogoutActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.profile2.ProfileReloadTask;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by a magic link. The last path segment holds "{id}-{token}",
 * optionally followed by "-{region}".
 */
public class ActivityMagicLinks extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays false unless the login task has been launched, so a missing intent, missing data
        // or any exception while parsing leaves the activity to finish at the end of onCreate.
        boolean success = false;
        try
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                Uri uri = intent.getData();
                if (uri != null)
                {
                    String path = uri.getPath();
                    // lastIndexOf returns -1 when there is no slash, so substring(0) then keeps
                    // the whole path; for a path "/x/42-abc-US" the segment is "42-abc-US".
                    String parameters = path.substring(path.lastIndexOf('/') + 1);
                    Log.d("MagicLink", "parameters received");

                    // StringTokenizer skips empty tokens, so "42--abc" still yields "42" and
                    // "abc". Fewer than two tokens makes nextToken throw, which lands in the catch
                    // below. For "42-abc-US-x" the region is "US" and "x" is ignored.
                    StringTokenizer st = new StringTokenizer(parameters, "-");

                    String id = st.nextToken();
                    String token = st.nextToken();
                    // Used only when the segment has no third token, as in "42-abc".
                    String region = AppEnvironment.Region.EU.toString();

                    if (st.hasMoreTokens())
                        region = st.nextToken();

                    Logger.debug("MagicLink", "id: " + id);
                    Logger.debug("MagicLink", "token: <hidden>");
                    Logger.debug("MagicLink", "region: " + region);

                    // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel
                    // instead of queuing it behind other AsyncTasks on the default serial
                    // executor.
                    new MagicLinkLoginTask(id, token, region).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    success = true;
                    // The splash layout is set only once the task is running and stays on screen
                    // until the task finishes or replaces the activity.
                    setContentView(R.layout.activity_splash);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (!success)
            finish();
    }

    /**
     * Inner, non-static class, so it can call the activity's finish() and pass
     * ActivityMagicLinks.this as a context.
     */
    public class MagicLinkLoginTask extends AsyncTask<String, Void, ApiResult>
    {
        private String linkId;
        private String token;
        private AppEnvironment.EnvironmentHolder region;

        MagicLinkLoginTask(String linkId, String token, String region)
        {
            this.linkId = linkId;
            this.token = token;
            // The region string is turned into an EnvironmentHolder here, during onCreate's try
            // block, so an exception from fromString or toEnvironment makes the activity finish at
            // once. The holder is later compared by reference with the current environment.
            this.region = AppEnvironment.Region.fromString(region).toEnvironment();
        }

        @Override
        protected void onPreExecute()
        {
            Logger.debug("MagicLinkLoginTask", "onPreExecute()");
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            Logger.debug("MagicLinkLoginTask", "doInBackground()");
            // await() blocks this background thread until the call completes, and the result goes
            // to onPostExecute on the main thread.
            return ApiCalls.magicLink(linkId, token).await();
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            Logger.debug("MagicLinkLoginTask", "onPostExecute()");

            try
            {
                if (result.isSuccess() && result.getJson() != null)
                {
                    // "results" may be an array, of which only the first object is used, or a
                    // single object. An empty array leaves root null, fromJson then returns
                    // all-zero ids, isValid rejects them and the activity finishes. A missing key
                    // throws JSONException, which is reported in the catch below.
                    Object resultsValue = result.getJson().get("results");

                    JSONObject root = null;
                    if (resultsValue instanceof JSONArray)
                    {
                        JSONArray results = (JSONArray) resultsValue;
                        if (results.length() > 0)
                            root = results.getJSONObject(0);
                    }
                    else
                    {
                        root = (JSONObject) resultsValue;
                    }

                    MagicLinkParams magicLink = MagicLinkParams.fromJson(root);
                    if (!magicLink.isValid())
                    {
                        finish();
                        return;
                    }

                    // Without a login the link's environment is applied and a session started
                    // directly. With a login, the environment, then the profile and then the
                    // account decide what happens.
                    boolean loggedIn = ProfileStore.getInstance().isLoggedIn();
                    if (!loggedIn)
                    {
                        // not logged in: switch to the link's environment and start a session
                        AppEnvironment.getInstance().setEnvironment(region);
                        startSession(magicLink);
                    }
                    else
                    {
                        // logged in: compare the link with the current environment, profile and account
                        ProfileHelper profile = ProfileHelper.getInstance();
                        UserAccount activeAccount = ProfileHelper.getInstance().activeAccount;

                        int profileId = profile.profile.id;
                        int localId = activeAccount.localId;
                        int roleId = activeAccount.roleId;
                        int centreId = activeAccount.centreId;

                        AppEnvironment currentEnv = AppEnvironment.getInstance();

                        // Reference comparison of EnvironmentHolder objects. A link for another
                        // environment forces a logout before the environment is switched.
                        if (currentEnv.getEnvironment() != region)
                        {
                            // different environment: log out, switch environment and start a session
                            LogoutActivity.logout();

                            AppEnvironment.getInstance().setEnvironment(region);
                            startSession(magicLink);
                        }
                        else
                        {
                            // different profile: log out and start a session
                            if (magicLink.profileId != profileId)
                            {
                                LogoutActivity.logout();

                                startSession(magicLink);
                            }
                            else
                            {
                                // same profile: switch account if the link points to another one
                                if (localId != magicLink.localId ||
                                    roleId != magicLink.roleId ||
                                    magicLink.centreId != centreId)
                                {
                                    // A matching stored account is handed to saveAccount and the
                                    // activity just finishes, without launching MainActivity here.
                                    UserAccount account = profile.findAccount(magicLink.localId);
                                    if (account != null)
                                    {
                                        profile.saveAccount(account);
                                        finish();
                                    }
                                    else
                                    {
                                        // No stored account has that localId, so the profile is
                                        // reloaded for it. Both callbacks finish the activity, and
                                        // success also opens the main screen.
                                        ProfileReloadTask.start(magicLink.localId, new ProfileReloadTask.Listener()
                                        {
                                            @Override
                                            public void onSuccess()
                                            {
                                                MainActivity.launch(ActivityMagicLinks.this);
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(ApiResult result)
                                            {
                                                result.showToast(ActivityMagicLinks.this);
                                                finish();
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // The link names exactly the current environment, profile and
                                    // account, so only the main screen is opened.
                                    MainActivity.launch(ActivityMagicLinks.this);
                                    finish();
                                }
                            }
                        }
                    }
                }
                else if (result.isNetworkIssue())
                {
                    result.showToast(ActivityMagicLinks.this);
                    finish();
                }
                else
                {
                    result.showToast(ActivityMagicLinks.this);
                    finish();
                }
            }
            catch (JSONException e)
            {
                MallcommApplication.reportException(e);
            }
        }

        private void startSession(MagicLinkParams magicLinkParams)
        {
            // The session task finishes the activity itself, either after opening the main screen
            // or after showing an error toast.
            new MagicLinkSessionTask(ActivityMagicLinks.this, magicLinkParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
