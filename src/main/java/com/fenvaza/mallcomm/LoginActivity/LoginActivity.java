/*
 * Shows the login layout with the logo and forwards clicks wired in XML to the login fragment in
 * R.id.login_fragment, which does the actual login work.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.oneview.R;

/**
 * The login screen: hosts LoginActivityFragment, which does the work. The layout's XML onClick
 * (the region button) reaches the fragment through onClick.
 */
public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ThemeHelper.setupLogo(this, false);
    }

    public void onClick(View v) {
        // The fragment is looked up at click time; when the container holds anything else, or
        // nothing, the click is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment);
        if (fragment instanceof LoginActivityFragment) {
            ((LoginActivityFragment) fragment).onClick(v);
        }
    }
}
