/*
 * Shows a three-page intro pager with the action bar hidden, and offers two View-taking handlers
 * that the pages' buttons can call. The adapter creates each page as a ScreenSlidePageFragment and
 * passes its position in the fragment arguments, so the fragment chooses its content from that
 * number. goToLogin opens login in the current task. goToRegister picks between centre search and
 * registration from integer resources, then starts the chosen screen with NEW_TASK and CLEAR_TOP.
 */
package com.fenvaza.mallcomm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.oneview.R;

/**
 * The intro slider shown to a logged-out user: three ScreenSlidePageFragment pages whose buttons
 * lead to login and registration.
 */
public class ScreenSlidePagerActivity extends BaseActivity {

    private static final int NUM_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        // The action bar is null when the theme supplies none, so it is only hidden when it
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
    }

    public void goToLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * As on the login screen: centre search first when search_centres is 1, otherwise
     * registration, with the app's centre when it has one.
     */
    public void goToRegister(View view) {
        Intent intent;
        if (getResources().getInteger(R.integer.search_centres) == 1) {
            intent = new Intent(this, SearchCentreActivity.class);
        } else {
            intent = new Intent(this, RegisterActivity.class);
            // A centreid of 0 or less means the app has no fixed centre, and registration then
            // opens without the extra.
            if (getResources().getInteger(R.integer.centreid) > 0) {
                intent.putExtra("centreid", getResources().getInteger(R.integer.centreid));
            }
        }
        // With CLEAR_TOP, an instance of the target already in the task is brought forward and the
        // activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            // Only the visible page reaches RESUMED; the pages beside it stay STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            // The position goes in the arguments rather than a field because the fragment manager
            // restores arguments when it recreates the fragment.
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // This also fixes the page positions at 0 to 2.
            return NUM_PAGES;
        }
    }
}
