/*
 * Treats null and whitespace-only text as no sign-in page. Any other text counts, and its form is
 * not checked.
 */
package com.fenvaza.mallcomm.sso;

public class SsoUtils {
    /**
     * True when an SSO sign-in page was given.
     */
    public static boolean hasUrl(String url) {
        return url != null && url.trim().length() > 0;
    }
}
