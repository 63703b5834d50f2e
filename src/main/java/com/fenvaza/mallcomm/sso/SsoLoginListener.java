/*
 * Called from SsoLogin.start itself when the start is refused, and otherwise on the main thread
 * after a sign-in that ends without tokens.
 */
package com.fenvaza.mallcomm.sso;

/**
 * Told when an SSO re-login (SsoLogin.start) could not get the user signed in again.
 */
public interface SsoLoginListener {
    void onError();
}
