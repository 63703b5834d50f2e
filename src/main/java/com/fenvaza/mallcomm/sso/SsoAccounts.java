/*
 * Holds the one test for whether an e-mail check means SSO sign-in: a null reply, sso false or a
 * blank url all give false.
 */
package com.fenvaza.mallcomm.sso;

public class SsoAccounts {
    /**
     * True when the e-mail checked (ExternalLinkOpener.lookup) signs in through SSO and has a
     * sign-in page.
     */
    public static boolean isSsoAccount(SsoCheckResult response) {
        return response != null && response.isSso() && SsoUtils.hasUrl(response.getUrl());
    }
}
