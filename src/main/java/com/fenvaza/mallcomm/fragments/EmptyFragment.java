/*
 * Shows a message screen whose subtitle is whatever setTitle last stored, while the logo and the
 * message text are applied once in onCreateView. setMessage must therefore run before the view is
 * created. Pull-to-refresh is limited to the short gesture, and only for a navigation target at
 * position 0, where it asks AccessGate to submit its pending tasks.
 */
package com.fenvaza.mallcomm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

/**
 * Shows a message, optionally under the app logo.
 */
public class EmptyFragment extends MallcommFragment {
    private String title;
    private String message;

    @Override
    public String getScreenName() {
        return "Empty";
    }

    @Override
    public String getSubtitle() {
        return title;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean canShortRefresh() {
        // Short refresh is allowed only with a navigation target whose position is 0.
        return getNavigationTarget() != null && getNavigationTarget().getPosition() == 0;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public void onShortRefresh() {
        super.onShortRefresh();

        // Checked again because this method can be reached without the swipe listener's
        // canShortRefresh check; the base onShortRefresh is empty, so without a position-0 target
        // nothing happens.
        if (canShortRefresh()) {
            AccessGate gate = AccessGate.getInstance();
            gate.submitPendingTasks();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_empty, container, false);

        ImageView centerLogo = v.findViewById(R.id.centerLogo);
        if (centerLogo != null) {
            // Hidden first so the logo appears only when the app allows it and a non-empty logo
            // URL exists; a null or empty URL leaves it gone.
            centerLogo.setVisibility(View.GONE);

            if (MallcommApplication.shouldShowLogo()) {
                String logoUrl = AppHelper.getLogoUrl();
                if (logoUrl != null && logoUrl.length() > 0) {
                    ImageLoader.getInstance()
                            .load(logoUrl)
                            .into(centerLogo);

                    // Show logo
                    centerLogo.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView messageTextView = v.findViewById(R.id.messageTextView);
        if (messageTextView != null) {
            // message is read only here, so a later setMessage call does not change the text on
            // screen.
            messageTextView.setText(message);
        }

        return v;
    }
}
