/*
 * Dashboard tile that shows an item's image, title and an optional tinted icon; a click opens the
 * item's action with its title. The base constructor calls init, which inflates the layout and
 * finds the views, and setDashboardItem binds the item, which must happen before a click because
 * onClick reads dashboardItem. For some themes the title gets a translucent background and the
 * image is stretched under it, and icons are hidden.
 */
package com.fenvaza.mallcomm.MainFragments.DashboardPlusFragment.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ColorHelper;
import com.fenvaza.mallcomm.Helpers.IconLoader;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.dashboard2.DashboardItem;
import com.fenvaza.mallcomm.oneview.R;

public class DashboardPlusActionsView extends DashboardPlusItemView implements View.OnClickListener
{
    /**
     * Assigned in init(), which the base constructor calls before this class's field initializers
     * run; an explicit initializer such as = null here would wipe the found views.
     */
    ImageView imageView;
    ImageView iconView;
    AppCompatTextView titleView;

    public DashboardPlusActionsView(Context context)
    {
        super(context);
    }

    @Override
    public void init(Context context)
    {
        super.init(context);

        titleView = findViewById(R.id.titleTextView);
        titleView.setTypeface(ThemeHelper.loadTypeface(context, MallcommApplication.getStringResource(R.string.font_dashboard_plus_header)));

        imageView = findViewById(R.id.imageView);
        iconView = findViewById(R.id.iconImageView);

        setOnClickListener(this);
    }

    @Override
    public int getLayoutId() { return R.layout.dashboard_plus_view_actions; }

    @Override
    public void onClick(View v)
    {
        // Throws if no item has been bound yet, since dashboardItem is null until setDashboardItem
        // runs.
        dashboardItem.getAction().open(dashboardItem.getTitle());
    }

    @Override
    public void setDashboardItem(DashboardItem dashboardItem)
    {
        super.setDashboardItem(dashboardItem);

        titleView.setText(dashboardItem.getTitle());
        titleView.setTextColor(dashboardItem.getTextColor());

        // A local copy: the adjustments below affect only the title background, while the whole
        // tile at the end keeps the item's original colour.
        int backgroundColor = dashboardItem.getBackgroundColor();

        // with isAppId26() an opaque title background is made translucent
        if (ThemeHelper.isAppId26())
        {
            // Example: 0xFF336699 becomes 0xB2336699, since 178 is 0xB2 and 178 / 255 is about
            // 0.70.
            if (Color.alpha(backgroundColor) == 255)
                backgroundColor = ColorHelper.withAlpha(backgroundColor, 178); // 70%
        }

        // A translucent colour removes the image's bottom margin so the image reaches under the
        // title, and gives the title that colour; an opaque colour changes neither.
        if (Color.alpha(backgroundColor) < 255)
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lp.bottomMargin = 0;
            imageView.setLayoutParams(lp);

            titleView.setBackgroundColor(backgroundColor);
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.load(dashboardItem.getImageUrl()).into(imageView);

        // icons
        if (ThemeHelper.isAppId26() || ThemeHelper.isAppId32())
        {
            iconView.setVisibility(GONE);
        }
        else
        {
            if (dashboardItem.hasIcon())
            {
                iconView.setVisibility(VISIBLE);
                iconView.setBackgroundColor(dashboardItem.getIconBackgroundColor());

                String imageUrl = AppHelper.toImageUrl(dashboardItem.getIconUrl());
                int tint = dashboardItem.getIconColor();
                IconLoader.load(imageUrl, iconView, tint);
            }
            else
            {
                iconView.setVisibility(GONE);
            }
        }

        // Uses the item's unmodified background colour, not the possibly translucent one set on
        // the title.
        setBackgroundColor(dashboardItem.getBackgroundColor());
    }
}
