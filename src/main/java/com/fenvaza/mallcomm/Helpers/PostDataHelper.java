/*
 * A stateless shared helper that puts a POST body string into a Bundle or into Intent extras under
 * the caller's key, and reads it back from a Bundle. WebViewHelper.init reads it under "postData".
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Intent;
import android.os.Bundle;

/**
 * Carries the POST body of a web page to the screen that loads it, as a string under a key of the
 * screen's arguments or intent.
 */
public class PostDataHelper {
    private static final PostDataHelper instance = new PostDataHelper();

    public static PostDataHelper getInstance() {
        return instance;
    }

    public void store(String postData, Bundle bundle, String key) {
        bundle.putString(key, postData);
    }

    public void putExtra(String postData, Intent intent, String key) {
        intent.putExtra(key, postData);
    }

    /** The POST body stored under the key, or null. */
    public String retrieve(Bundle bundle, String key) {
        // Bundle.getString gives null when the key is absent, and WebViewHelper.load then does a
        // plain GET.
        return bundle.getString(key);
    }
}
