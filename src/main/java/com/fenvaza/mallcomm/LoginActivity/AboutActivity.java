/*
 * Hosts the about screen and sends home-button presses back. It forwards view clicks to the
 * AboutFragment. Toolbar taps drive the developer mode unlock: DeveloperMode counts them until it
 * reports itself enabled, and from then on each tap opens DevModeActivity.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.BaseActivity;

public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		ThemeHelper.setupLogo(this, true);
		this.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickToolBar(v);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Uses the base back handling rather than finishing the activity directly.
				super.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onClick(View v) {
		// If the fragment in about_fragment is missing or of another type, the click is dropped.
		Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.about_fragment);
		if (fragment instanceof AboutFragment)
			((AboutFragment)fragment).onClick(v);
	}

	public void onClickToolBar(View view) {
		DeveloperMode mode = DeveloperMode.getInstance();
		// Clicks are only registered while the mode is disabled. The tap that enables it also
		// passes the next check, so that same tap opens DevModeActivity.
		if (!mode.isEnabled()) {
			mode.registerClick();
		}
		if (mode.isEnabled()) {
			Intent intent = new Intent(this, DevModeActivity.class);
			startActivity(intent);
		}
	}
}
