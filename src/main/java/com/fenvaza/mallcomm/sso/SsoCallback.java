/*
 * Implemented by whoever calls startLogin. traceId is the state value startLogin generated, and it
 * is passed with every outcome, including early failures.
 */
package com.fenvaza.mallcomm.sso;

import com.fenvaza.mallcomm.result.ApiResult;

/**
 * Told once an SSO sign-in started by ExternalLinkOpener.startLogin ends. On success both tokens
 * are set and result is a success; otherwise the tokens are null and result says what went wrong.
 */
public interface SsoCallback {
    void onSsoFinished(String idToken, String accessToken, ApiResult result, String traceId);
}
