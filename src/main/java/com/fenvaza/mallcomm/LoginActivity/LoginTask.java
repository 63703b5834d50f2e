/*
 * Sends a login request off the UI thread using either an email and password or an email and SSO
 * token. A password takes precedence over a token when both are set. On success, the returned
 * profile is saved and policies are checked before the result reaches the UI thread. There the
 * callback runs first, and then the result type decides whether to open the main screen, offer a
 * retry or show an error dialog.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.Policies.PolicyHelper;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, ApiResult> {

    private final Activity activity;
    private final String email;
    private final String password;
    private final String ssoToken;
    private final LoginCallback callback;

    public LoginTask(final String emailParam, final String passwordParam, final Activity activityParam, LoginCallback callback) {
        this( emailParam, passwordParam, null, activityParam, callback );
    }

    public LoginTask(final String emailParam, final String passwordParam, final String ssoTokenParam, final Activity activityParam, LoginCallback callback) {
        email = emailParam;
        password = passwordParam;
        ssoToken = ssoTokenParam;
        activity = activityParam;
        this.callback = callback;
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        ApiResult result = null;
        try {
            // With neither a password nor a token, no request is made and the method falls through
            // to the Unknown result at the end.
            if ( password != null ) {
                // Use plaintext password & e-mail to authenticate
                result = ApiCalls.ProfileApi.authenticate(email, password ).await();
            } else if ( ssoToken != null ) {
                result = ApiCalls.ProfileApi.authenticateSso( email, ssoToken ).await();
            }

            if ( result != null ) {
                JSONObject resultObj = result.getJson();
                if (result.isSuccess()) {
                    // A success with no JSON body is returned as it is, without saving any
                    // profile.
                    if (resultObj != null) {
                        // Login succeeded
                        JSONObject profileJson = resultObj.getJSONObject("results");
                        AppHelper appHelper = new AppHelper();
                        // For SSO logins the password saved here is null.
                        if (!appHelper.saveLogin(email, password, profileJson)) {
                            result = new ApiResult(); // Something wrong with the profile returned. Report as general error.
                        } else {
                            // Maybe there's a policy we should show the user
                            PolicyHelper.checkPolicies();
                        }
                    }
                }
                // Failed results are returned unchanged; onPostExecute shows their message.
                return result;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a missing "results" object in the JSON, is reported and
            // replaced by a default-constructed result.
            MallcommApplication.reportException(e);
            return new ApiResult();
        }
        // No credentials provided or no result returned
        return ResultCode.Unknown.toResult();
    }

    @Override
    protected void onPostExecute(final ApiResult result) {
        if ( callback != null ) {
            // The callback runs before the result is handled, so the login form is reset before
            // the main screen opens or a dialog appears.
            callback.onFinished();
        }
        switch (result.getType()) {
            case Success:
                AnalyticsRequests.sendDeviceStatusOne();
                MainActivity.launch(activity);
                // Finishing the login activity keeps it out of the back stack behind the main
                // screen.
                activity.finish();
                break;
            case NetworkIssue:
                // Ask to retry
                DialogHelper.showRetryDialog(activity, (DialogInterface dialog, int which) -> new LoginTask( email, password, ssoToken, activity, callback ).execute() );
                break;
            default:
                result.showMessageDialog( activity, MallcommApplication.getStringResource( R.string.invalid_login ) );
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so the callback is called here to release the
        // login-in-progress state.
        if ( callback != null ) {
            callback.onFinished();
        }
    }

    public interface LoginCallback {
        void onFinished();
    }
}
