/*
 * Has no screen of its own: onCreate passes the intent's data Uri to onRedirect and finishes at
 * once. A launch without data is ignored by onRedirect.
 */
package com.fenvaza.mallcomm.sso;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the sign-in service's redirect back to the app and hands it to ExternalLinkOpener.
 */
public class SsoRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExternalLinkOpener.getInstance().onRedirect(getIntent().getData());
        finish();
    }
}
