/*
 * Wraps the avatar URL read from a JSON object, keeping the empty default when the object is null.
 */
package com.fenvaza.mallcomm.api.model.entities;

import com.fenvaza.mallcomm.Helpers.JsonHelper;

import org.json.JSONObject;

/**
 * The profile avatar from profile/avatar/get: results {url}. An empty url means no avatar.
 */
public class AvatarInfo {
    /**
     * An empty value, never null before setJson runs, means no avatar.
     */
    private String url = "";

    public static AvatarInfo fromJson(JSONObject json) {
        AvatarInfo info = new AvatarInfo();
        info.setJson(json);
        return info;
    }

    /**
     * A null object leaves the info as it is.
     */
    public void setJson(JSONObject json) {
        if (json != null) {
            // Whatever JsonHelper.getString returns for a missing key replaces the current value.
            url = JsonHelper.getString(json, "url");
        }
    }

    public String getUrl() {
        return url;
    }
}
