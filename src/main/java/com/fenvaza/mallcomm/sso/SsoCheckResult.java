/*
 * Reads the four fields once from the reply's results object into final values, so instances never
 * change after construction. When the reply has no results object, an empty one is read instead.
 * Each field then takes whatever JsonHelper returns for a missing key, and the constructor does
 * not throw over a missing object.
 */
package com.fenvaza.mallcomm.sso;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.result.ApiResult;

import org.json.JSONObject;

/**
 * Reply of profiles/sso_check_email: results {sso, url, profile_locked, registration_locked}. An
 * e-mail signs in through SSO when sso is set; url is its sign-in page.
 */
public class SsoCheckResult {
    private final boolean sso;
    private final String url;
    private final boolean profileLocked;
    private final boolean registrationLocked;

    public SsoCheckResult(ApiResult apiResult) {
        JSONObject results = apiResult.getResultsObject();
        if (results == null) {
            results = new JSONObject();
        }
        sso = JsonHelper.getBoolean(results, "sso");
        url = JsonHelper.getString(results, "url");
        profileLocked = JsonHelper.getBoolean(results, "profile_locked");
        registrationLocked = JsonHelper.getBoolean(results, "registration_locked");
    }

    public boolean isSso() {
        return sso;
    }

    public String getUrl() {
        return url;
    }

    public boolean isProfileLocked() {
        return profileLocked;
    }

    public boolean isRegistrationLocked() {
        return registrationLocked;
    }
}
