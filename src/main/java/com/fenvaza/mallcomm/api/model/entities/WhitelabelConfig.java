/*
 * Keeps the results object of a whitelabel config reply, so callers can look up keys without
 * checking for null.
 */
package com.fenvaza.mallcomm.api.model.entities;

import com.fenvaza.mallcomm.result.ApiResult;

import org.json.JSONObject;

/**
 * The values of app_config/whitelabel for the keys asked for: results {key: value}.
 */
public class WhitelabelConfig {
    public final JSONObject values;

    public WhitelabelConfig(ApiResult apiResult) {
        JSONObject results = apiResult.getResultsObject();
        // A reply with no results object yields an empty object, not null.
        values = results != null ? results : new JSONObject();
    }
}
