/*
 * Shows or hides the developer section of a layout, depending on whether DeveloperMode is enabled.
 * When the section is shown, its buttons are bound: one opens DevModeActivity, three show the API,
 * push and notification logs, and one disables the mode. The binding is static, so any view with
 * the same ids can use it, and onCreateView applies it to dev_mode_fragment.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

public class DevModeFragment extends Fragment {

    public DevModeFragment() {
    }

    public static void bindDevModeButtons(View view) {

		// A null view is skipped, so callers can pass a view that does not exist yet.
		if (view == null) {
			return;
		}

        DeveloperMode mode = DeveloperMode.getInstance();
		LinearLayout devModeLayout = view.findViewById(R.id.devModePart);
		// The mode is read once, at bind time, and the section is not re-bound here if the mode
		// changes later.
		if (mode.isEnabled()) {
			devModeLayout.setVisibility(View.VISIBLE);

			Button devButton = view.findViewById(R.id.button_launch);
			devButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Started from the application context rather than from the hosting activity,
					// so it needs a task of its own.
					Intent intent = new Intent(MallcommApplication.getAppContext(), DevModeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MallcommApplication.getAppContext().startActivity(intent);
				}
			});

			devButton = view.findViewById(R.id.button_api_log);
			// The log dialogs are shown on MainActivity.getInstance(), whichever screen holds these
			// buttons.
			devButton.setOnClickListener(v -> DeveloperMode.getInstance().showApiLog(MainActivity.getInstance()));

			devButton = view.findViewById(R.id.button_push_log);
			devButton.setOnClickListener(v -> DeveloperMode.getInstance().showPushLog(MainActivity.getInstance()));

			devButton = view.findViewById(R.id.button_schedule_notification_log);
			devButton.setOnClickListener(v -> DeveloperMode.getInstance().showNotificationLog(MainActivity.getInstance()));

			devButton = view.findViewById(R.id.button_disable);
			devButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only tells DeveloperMode to disable; this handler does not change the
					// section's visibility.
					DeveloperMode.getInstance().disable();
				}
			});
		} else {
			// The section is hidden and its buttons are left unbound.
			devModeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dev_mode_fragment, container, false);
		bindDevModeButtons(rootView);
		return rootView;
	}
}
