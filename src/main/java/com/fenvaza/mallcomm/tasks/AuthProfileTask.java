/*
 * Checks a stored login against the server and acts on the outcome. On the worker thread it
 * fetches the profile. On the UI thread it hands the profile JSON to LoginTask, reports a network
 * problem, starts single sign-on after a login timeout, or logs out. MainActivity's static
 * instance is the screen it reports to, and nothing happens when that instance is null. The
 * LoginCallback given here is passed on to LoginTask and, through SsoLoginPrompt, to a retried
 * login.
 */
package com.fenvaza.mallcomm.tasks;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.sso.ExternalLinkOpener;
import com.fenvaza.mallcomm.sso.SsoAccounts;
import com.fenvaza.mallcomm.sso.SsoLogin;

public class AuthProfileTask extends AsyncTask<String, Void, ApiResult> {
    /**
     * Package-visible so that SsoLoginPrompt can hand it to MainActivity.retryLogin.
     */
    LoginTask.LoginCallback callback;

    public AuthProfileTask(LoginTask.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ApiResult doInBackground(String... params) {
        Logger.debug("AuthProfileTask", "doInBackground()");
        // Without a login no request is made, and a result from ResultCode.Unknown is returned
        // instead. await() blocks, which is acceptable here because this method runs off the UI
        // thread.
        if (ProfileStore.getInstance().isLoggedIn()) {
            AppHelper.ensureDeviceId();
            return ApiCalls.ProfileApi.getProfile().await();
        }
        return ResultCode.Unknown.toResult();
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        Logger.debug("AuthProfileTask", "onPostExecute()");
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            switch (result.getType()) {
                case Success:
                    Logger.debug("AuthProfile", "Success");
                    // The same callback travels on, so whoever started authentication hears the
                    // outcome from LoginTask.
                    new LoginTask(result.getJson(), callback).execute(new String[0]);
                    return;
                case NetworkIssue:
                    Logger.debug("AuthProfile", "NetworkIssue");
                    activity.onNetworkIssue();
                    return;
                case LoginTimeOut:
                    ExternalLinkOpener ssoLinkOpener = ExternalLinkOpener.getInstance();
                    // With the link opener enabled, the outcome depends on the email lookup. An
                    // account that the response marks as SSO gets the SSO login flow. Any other
                    // account is logged out without the toast shown on the path below.
                    if (ssoLinkOpener.isEnabled()) {
                        String email = ProfileHelper.getInstance().profile.email;
                        ssoLinkOpener.lookup(email).then(response -> {
                            if (SsoAccounts.isSsoAccount(response)) {
                                SsoLogin.start(activity, email, new SsoLoginPrompt(this, email, activity));
                            } else {
                                Logger.debug("AuthProfile", "LoginTimeOut");
                                activity.logout();
                            }
                        });
                        return;
                    }
                    Logger.debug("AuthProfile", "LoginTimeOut");
                    result.showToast(activity);
                    activity.logout();
                    return;
                default:
                    Logger.debug("AuthProfile", "Unauthorised");
                    result.showToast(activity);
                    activity.logout();
                    return;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Logger.debug("AuthProfileTask", "onPreExecute()");
        BaseActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.updateProgressMessage(MallcommApplication.getStringResource(R.string.progress_text_authentication));
        }
    }
}
