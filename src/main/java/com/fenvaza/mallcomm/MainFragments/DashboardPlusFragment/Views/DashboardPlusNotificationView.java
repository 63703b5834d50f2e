/*
 * One page of the notifications carousel: init inflates the page and sets its fonts, bind fills
 * header and body from a DashboardNotification and remembers its id, and a click opens the
 * dashboard-plus stream for that id. When bind gets a null item the layout's own text colours
 * stay.
 */
package com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.dashboard2.DashboardItem;
import com.fenvaza.mallcomm.dashboard2.DashboardNotification;
import com.fenvaza.mallcomm.oneview.R;

public class DashboardPlusNotificationView extends FrameLayout implements View.OnClickListener
{
    AppCompatTextView headerView;
    AppCompatTextView bodyView;

    int targetId;

    public DashboardPlusNotificationView(Context context)
    {
        super(context);
        init(context);
    }

    public void init(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.dashboard_plus_view_notification_page, this, true);

        headerView = findViewById(R.id.headerTextView);
        headerView.setTypeface(ThemeHelper.loadTypeface(context, MallcommApplication.getStringResource(R.string.font_dashboard_plus_notification_header)));

        bodyView = findViewById(R.id.bodyTextView);
        bodyView.setTypeface(ThemeHelper.loadTypeface(context, MallcommApplication.getStringResource(R.string.font_dashboard_plus_notification_body)));


        setOnClickListener(this);
    }

    public void bind(DashboardItem dashboardItem, DashboardNotification dashboardNotification)
    {
        // Only applied when an item is given; with a null item the header and body keep the
        // colours from the layout.
        int textColor = 0;

        if (dashboardItem != null)
        {
            textColor = dashboardItem.getTextColor();

            headerView.setTextColor(textColor);
            bodyView.setTextColor(textColor);
        }

        headerView.setText(dashboardNotification.getName());
        bodyView.setText(dashboardNotification.getDescription());

        // Stays 0 until bind runs, and a click with an id of 0 or less does nothing.
        targetId = dashboardNotification.getId();
    }

    @Override
    public void onClick(View v)
    {
        // Opens the stream using both the path and the navigation target of
        // ApiPath.DASHBOARD_PLUS.
        if (targetId > 0)
            AppHelper.openStreamInActivity(ApiPath.DASHBOARD_PLUS.getPath(), targetId, ApiPath.DASHBOARD_PLUS.getNavigationTarget());
    }
}
