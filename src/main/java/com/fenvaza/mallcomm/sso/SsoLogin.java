/*
 * Wraps startLogin for a re-login. After a successful redirect it runs LoginTask with the e-mail,
 * no password and the id token. Every other outcome is reported to the listener.
 */
package com.fenvaza.mallcomm.sso;

import android.app.Activity;

import com.fenvaza.mallcomm.LoginActivity.LoginTask;

/**
 * Signs a user whose session timed out in again through SSO: the sign-in service gives a token,
 * and LoginTask renews the session with it (profiles/authenticate_sso) and opens the main screen.
 */
public class SsoLogin {
    public static void start(final Activity activity, final String email, final SsoLoginListener listener) {
        boolean started = ExternalLinkOpener.getInstance().startLogin(activity, email,
                (idToken, accessToken, result, traceId) -> activity.runOnUiThread(() -> {
                    if (result != null && result.isSuccess() && idToken != null && accessToken != null) {
                        new LoginTask(email, null, idToken, activity, null).execute();
                    } else {
                        listener.onError();
                    }
                }));
        // A refused start means the callback will never come, so the error is reported here
        // instead.
        if (!started) {
            listener.onError();
        }
    }
}
