/*
 * Builds the about screen from about_fragment, then restyles it according to the first ThemeHelper
 * app-id check that matches. A last isAppId15 check hides the client line for that id, whichever
 * branch ran. Taps on the about text are counted to toggle a developer unlock in AppEnvironment.
 * The region button label is refreshed on resume, after a region pick and after each toggle, so it
 * matches the current environment.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.DisplayUtils;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

public class AboutFragment extends Fragment {
	/**
	 * Counts taps on the about text since the last toggle. It lives in this instance only, so a
	 * new fragment starts again from zero.
	 */
	private int clickCount = 0;

	public AboutFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView() is set by the time the fragment resumes, so this updates the button whenever
		// the screen comes back into view.
		refreshRegionButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();
		View rootView = inflater.inflate(R.layout.about_fragment, container, false);
		// This normal font is applied to the version, build and release lines at the end, and to
		// the client line in the fallback branch.
		Typeface normalTypeface = ThemeHelper.loadTypeface(context, getString(R.string.font_normal));

		ImageView imageViewLogo = rootView.findViewById(R.id.image_view_logo);
		TextView textViewAppName = rootView.findViewById(R.id.text_view_app_name);

		TextView textViewAppVersion = rootView.findViewById(R.id.text_view_app_version);
		TextView textViewAppBuild = rootView.findViewById(R.id.text_view_app_build);
		TextView textViewAppRelease = rootView.findViewById(R.id.text_view_release);
		TextView textViewAppAbout = rootView.findViewById(R.id.text_view_by_client);
		TextView aboutTextView = rootView.findViewById(R.id.text_view_about_text);

		// These are fixed literal strings and are not read from package info.
		textViewAppVersion.setText("Version 2.2.2");
		textViewAppBuild.setText("Build 65");
		textViewAppRelease.setText("Release 4.1.24a");

		// The view is looked up as a plain View, and its text color is set only if it really is a
		// Button.
		View button = rootView.findViewById(R.id.button_change_region);
		if (button instanceof Button)
			((Button) button).setTextColor(Color.BLACK);
		// The checks form an else-if chain, so only the first matching id is applied and their
		// order decides the result if more than one is true.
		if (ThemeHelper.isAppId12()) {
			imageViewLogo.setImageResource(R.drawable.main_logo);
			imageViewLogo.setVisibility(View.VISIBLE);
			textViewAppName.setVisibility(View.GONE);
			textViewAppAbout.setVisibility(View.GONE);
			rootView.setBackgroundResource(R.drawable.intro_background);
			textViewAppVersion.setTextColor(Color.WHITE);
			textViewAppBuild.setTextColor(Color.WHITE);
			textViewAppRelease.setTextColor(Color.WHITE);
			aboutTextView.setTextColor(Color.WHITE);
			ViewGroup.LayoutParams layoutParams = imageViewLogo.getLayoutParams();
			// Set to 80dp converted by DisplayUtils.dpToPx and rounded. The params are edited in
			// place; the root is not attached yet.
			layoutParams.height = Math.round(DisplayUtils.dpToPx(80f, getContext()));

		} else if (ThemeHelper.isAppId25()) {
			textViewAppName.setTextColor(Color.WHITE);
			textViewAppVersion.setTextColor(Color.WHITE);
			textViewAppRelease.setTextColor(Color.WHITE);
			textViewAppBuild.setTextColor(Color.WHITE);
			aboutTextView.setTextColor(Color.WHITE);
		} else if (ThemeHelper.isAppId10()) {
			imageViewLogo.setImageResource(R.drawable.main_logo);
			imageViewLogo.setVisibility(View.VISIBLE);
			textViewAppAbout.setVisibility(View.GONE);
			textViewAppName.setText(MallcommApplication.getStringResource(R.string.walkthrough1_text2));
			textViewAppName.setTypeface(ThemeHelper.loadTypeface(getContext(), getString(R.string.font_slide1Text2)));
		} else {
			// In the fallback branch the client line shows the app title.
			textViewAppAbout.setVisibility(View.VISIBLE);
			textViewAppAbout.setText(ThemeHelper.getAppTitle());
			textViewAppAbout.setTypeface(normalTypeface);
		}

		// Runs after the chain, so for this id it overrides the fallback branch that made the
		// client line visible.
		if (ThemeHelper.isAppId15()) {
			textViewAppAbout.setVisibility(View.GONE);
		}
		textViewAppBuild.setTypeface(normalTypeface);
		textViewAppVersion.setTypeface(normalTypeface);
		textViewAppRelease.setTypeface(normalTypeface);
		return rootView;
	}

	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.button_change_region:
					// The picker's callback ignores the chosen region and re-reads the current
					// state through refreshRegionButton.
					AppEnvironment.showRegionPicker(view.getContext(), region -> {
						refreshRegionButton();
					});
					break;

				case R.id.text_view_about_text:
					// Taps do nothing unless the environment offers an unlock.
					if (AppEnvironment.getInstance().getEnvironment().isUnlockAvailable()) {
						if (AppEnvironment.getInstance().getEnvironment().isDevUnlocked()) {
							// Both branches share one counter. The tenth tap since the last toggle
							// locks dev mode if it is unlocked, or unlocks it if it is locked, and
							// the count goes back to 0. For example, taps 1 to 9 only count and
							// tap 10 toggles.
							clickCount += 1;
							if (clickCount >= 10) {
								AppEnvironment.getInstance().getEnvironment().lockDevMode();
								refreshRegionButton();
								clickCount = 0;
							}
						} else {
							clickCount += 1;
							if (clickCount >= 10) {
								AppEnvironment.getInstance().getEnvironment().unlockDevMode();
								refreshRegionButton();
								clickCount = 0;
							}
						}
					}
					break;

				default:
					break;
			}
		}
	}

	public void refreshRegionButton() {
		// Does nothing when getView() returns null.
		View view = getView();
		if (view != null)
			AppEnvironment.updateRegionButton(view.findViewById(R.id.button_change_region));
	}
}
