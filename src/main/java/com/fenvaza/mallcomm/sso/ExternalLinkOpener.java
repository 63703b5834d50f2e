/*
 * Keeps one process-wide instance that tracks at most one SSO sign-in in flight. startLogin checks
 * the e-mail and stores the callback, trace id, e-mail and check under the instance lock, then
 * opens the sign-in page. onRedirect later matches the returned state against that trace id,
 * clears the pending sign-in and calls the callback. A second startLogin before the redirect
 * replaces the pending one, so only the latest state is then accepted. Server checks always go
 * through check, which posts its result to the main thread. The static open helper and the lock
 * flags in preferences sit outside this flow.
 */
package com.fenvaza.mallcomm.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Opens links outside the app, and runs the SSO sign-in: profiles/sso_check_email tells whether
 * an e-mail signs in through SSO and gives its sign-in page; that page opens in the browser with
 * the e-mail, a redirect back to the app and a trace id (state); the sign-in service redirects to
 * SsoRedirectActivity with id_token and access_token (or error), which hands them to onRedirect.
 * The lock flags of the account signed in this way are kept in the "sso" preferences.
 */
public class ExternalLinkOpener {
    private static final String TAG = "ExternalLinkOpener";
    public static final String REDIRECT_HOST = "sso";

    /**
     * Created lazily by getInstance, so the pending sign-in lives as long as the process.
     */
    private static ExternalLinkOpener instance;

    /**
     * Bound to the main looper, so check delivers its results on the main thread whichever thread
     * made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The sign-in in progress, if any.
    private SsoCallback pendingCallback;
    private String pendingTraceId;
    private String pendingEmail;
    /**
     * onRedirect does not clear pendingEmail or pendingCheck. They are read only while
     * pendingCallback and pendingTraceId are set and match.
     */
    private SsoCheckResult pendingCheck;

    public static synchronized ExternalLinkOpener getInstance() {
        if (instance == null) {
            instance = new ExternalLinkOpener();
        }
        return instance;
    }

    /**
     * Opens a web address in the browser (or the app that handles it).
     */
    public static void open(Context context, String url) {
        // A null context or an empty address does nothing.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MallcommApplication.reportException(e);
        }
    }

    /**
     * The redirect address the sign-in service returns to, e.g. "com.example.app://sso".
     */
    public static String getRedirectUri(Context context) {
        return context.getPackageName() + "://" + REDIRECT_HOST;
    }

    /**
     * SSO is offered only where the environment has a sign-in service.
     */
    public boolean isEnabled() {
        return SsoUtils.hasUrl(AppEnvironment.getInstance().getEnvironment().getSsoUrl());
    }

    /**
     * Checks an e-mail with the server. The promise gets the check, or null when SSO is off, the
     * e-mail is empty or the check failed; it is always delivered on the main thread.
     */
    public Promise<SsoCheckResult> lookup(String email) {
        final Promise<SsoCheckResult> promise = new Promise<>();
        // checkOf turns a failed reply, a null result or data of another type into null, so the
        // promise never holds a partial check.
        check(email, result -> promise.resolve(checkOf(result)));
        return promise;
    }

    /**
     * The SSO sign-in page of an e-mail, or null when it has none (see lookup).
     */
    public Promise<String> getSsoUrl(String email) {
        final Promise<String> promise = new Promise<>();
        // An e-mail whose check says sso is false, or that has a blank url, resolves to null just
        // like a failed check.
        lookup(email).then(check -> promise.resolve(SsoAccounts.isSsoAccount(check) ? check.getUrl() : null));
        return promise;
    }

    /**
     * Starts the SSO sign-in of an e-mail. Returns false (and calls nothing) when SSO is off or
     * the e-mail is empty. Otherwise the callback is called once: with the tokens when the
     * sign-in service redirects back, or with a failed result when the e-mail has no SSO, the
     * check fails or the sign-in page cannot be opened.
     */
    public boolean startLogin(final Activity activity, final String email, final SsoCallback callback) {
        // Refusals here return false at once, and the callback is never called for them.
        if (activity == null || callback == null || TextUtils.isEmpty(email) || !isEnabled()) {
            return false;
        }
        // The random id becomes the state parameter. onRedirect accepts only a redirect that
        // carries this exact value back.
        final String traceId = UUID.randomUUID().toString();
        check(email, result -> {
            SsoCheckResult check = checkOf(result);
            if (!SsoAccounts.isSsoAccount(check)) {
                // If the check call itself failed, its own result is passed on. A reply that
                // succeeded but shows no SSO, or a null result, gives Unauthorised instead.
                callback.onSsoFinished(null, null, result != null && !result.isSuccess() ? result : ResultCode.Unauthorised.toResult(), traceId);
                return;
            }
            // The pending sign-in is stored before the browser opens, so the redirect can find it.
            // The lock matches the one onRedirect reads under.
            synchronized (this) {
                pendingCallback = callback;
                pendingTraceId = traceId;
                pendingEmail = email;
                pendingCheck = check;
            }
            // appendQueryParameter encodes each value. The e-mail and the redirect address
            // therefore reach the sign-in service intact, and the state comes back as the raw
            // UUID.
            Uri signInUri = Uri.parse(check.getUrl()).buildUpon()
                    .appendQueryParameter("login_hint", email)
                    .appendQueryParameter("redirect_uri", getRedirectUri(activity))
                    .appendQueryParameter("state", traceId)
                    .build();
            Logger.debug(TAG, "startLogin, trace " + traceId);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, signInUri));
            } catch (ActivityNotFoundException e) {
                // With the callback cleared, a late redirect for this trace id is ignored, so the
                // callback runs exactly once.
                synchronized (this) {
                    pendingCallback = null;
                }
                callback.onSsoFinished(null, null, ResultCode.Unknown.toResult(), traceId);
            }
        });
        // true only means the start was accepted. The outcome always arrives later through the
        // callback.
        return true;
    }

    /**
     * Takes the sign-in service's redirect: "<scheme>://sso#id_token=..&access_token=..&state=.."
     * (the values may also come as query parameters), or "...?error=..&state=..". A redirect
     * whose state is not the sign-in in progress is ignored.
     */
    public void onRedirect(Uri uri) {
        if (uri == null) {
            return;
        }
        Uri values = uri;
        if (uri.getEncodedFragment() != null) {
            values = Uri.parse("x://x?" + uri.getEncodedFragment());
        }
        String state = param(values, uri, "state");
        SsoCallback callback;
        String email;
        SsoCheckResult check;
        synchronized (this) {
            // A missing or different state leaves the pending sign-in untouched, so the matching
            // redirect can still arrive.
            if (pendingCallback == null || pendingTraceId == null || !pendingTraceId.equals(state)) {
                Logger.warning(TAG, "onRedirect, no sign-in for state " + state);
                return;
            }
            callback = pendingCallback;
            email = pendingEmail;
            check = pendingCheck;
            // The pending sign-in is cleared before the callback runs, so a repeated redirect with
            // the same state finds nothing and is ignored.
            pendingCallback = null;
            pendingTraceId = null;
        }
        String idToken = param(values, uri, "id_token");
        String accessToken = param(values, uri, "access_token");
        // Success needs no error value and both tokens present. Anything else, such as an
        // error=access_denied, ends as Unauthorised with the state echoed back.
        if (param(values, uri, "error") == null && idToken != null && accessToken != null) {
            // The e-mail and lock flags are stored only after a successful sign-in.
            remember(email, check);
            callback.onSsoFinished(idToken, accessToken, ResultCode.Success.toResult(), state);
        } else {
            callback.onSsoFinished(null, null, ResultCode.Unauthorised.toResult(), state);
        }
    }

    /**
     * True when the logged-in account signed in through SSO.
     */
    public boolean isSsoUser() {
        ProfileStore store = ProfileStore.getInstance();
        String email = getPreferences().getString("email", null);
        return store.isLoggedIn() && email != null && email.equalsIgnoreCase(store.getEmail());
    }

    /**
     * An SSO user's name, e-mail and phone are kept by the sign-in service.
     */
    public boolean isProfileLocked() {
        return isSsoUser() && getPreferences().getBoolean("profile_locked", false);
    }

    /**
     * An SSO user may not register for other stores.
     */
    public boolean isRegistrationLocked() {
        return isSsoUser() && getPreferences().getBoolean("registration_locked", false);
    }

    private void remember(String email, SsoCheckResult check) {
        // apply() writes in the background, and each successful sign-in replaces all three values.
        // A null check stores both flags as false.
        getPreferences().edit()
                .putString("email", email)
                .putBoolean("profile_locked", check != null && check.isProfileLocked())
                .putBoolean("registration_locked", check != null && check.isRegistrationLocked())
                .apply();
    }

    private static SharedPreferences getPreferences() {
        return MallcommApplication.getAppContext().getSharedPreferences("sso", Context.MODE_PRIVATE);
    }

    private static SsoCheckResult checkOf(ApiResult result) {
        if (result != null && result.isSuccess() && result.getData() instanceof SsoCheckResult) {
            return (SsoCheckResult) result.getData();
        }
        return null;
    }

    private static String param(Uri values, Uri uri, String key) {
        String value = values.getQueryParameter(key);
        // values and uri differ only when a fragment was parsed. In that case a key missing from
        // the fragment is looked up in the real query, so "?error=denied#state=s" yields both
        // values.
        if (value == null && values != uri) {
            value = uri.getQueryParameter(key);
        }
        return value;
    }

    /**
     * Runs profiles/sso_check_email and hands its result (null when nothing was asked) to the
     * listener on the main thread.
     */
    private void check(String email, Consumer<ApiResult> listener) {
        if (TextUtils.isEmpty(email) || !isEnabled()) {
            // Posting the null, rather than calling the listener directly, keeps delivery
            // asynchronous and on the main thread in every case.
            mainHandler.post(() -> listener.accept(null));
            return;
        }
        // startInBackground delivers off the main thread, so the result is posted across to
        // mainHandler.
        ApiCalls.ProfileApi.checkSsoEmail(email).startInBackground(result -> mainHandler.post(() -> listener.accept(result)));
    }

    /**
     * A value that arrives later; then() runs its consumer on the main thread once it is there.
     */
    public static class Promise<T> {
        /**
         * consumers holds only what then() registered before resolve. After resolve it stays
         * empty.
         */
        private final List<Consumer<T>> consumers = new ArrayList<>();
        private boolean done;
        private T value;

        public void then(Consumer<T> consumer) {
            synchronized (this) {
                // Before resolve, the consumer is queued. After resolve, it runs at once on the
                // calling thread.
                if (!done) {
                    consumers.add(consumer);
                    return;
                }
            }
            // The consumer runs outside the lock, so it can call back into this promise.
            consumer.accept(value);
        }

        void resolve(T result) {
            List<Consumer<T>> waiting;
            synchronized (this) {
                value = result;
                done = true;
                // The waiting consumers are copied and cleared under the lock and run after it is
                // released. A second resolve changes value for later then() calls but runs no
                // consumer.
                waiting = new ArrayList<>(consumers);
                consumers.clear();
            }
            for (Consumer<T> consumer : waiting) {
                consumer.accept(result);
            }
        }
    }
}
