/*
 * Header row of group 0 showing the user's name, the active store, the avatar, the centre logo and
 * an arrow that tells whether the store list is open. MenuAdapter calls bindAccountColors on each
 * header bind. That call fills the text from ProfileHelper, applies the config's theme colours and
 * picks the arrow from the adapter's groupOpen flag. Tapping the avatar asks MainActivity, when an
 * instance exists, to open the more-menu path.
 */
package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.moremenu.adapter.MenuAdapter;
import com.fenvaza.mallcomm.views.AvatarView;

public class ProfileHeaderHolder extends HeaderHolder
{
    private TextView nameText;
    private TextView storeText;
    private ImageView arrowImage;
    private AvatarView avatarView;
    private ImageView centreLogo;
    private LinearLayout separatorLine;

    private FrameLayout container;

    public ProfileHeaderHolder(View itemView) {
        super(itemView);
        // Every view is looked up inside container; the avatar's click listener is set without a
        // null check, so the layout has to provide profile_image.
        container = itemView.findViewById(R.id.container);
        storeText= container.findViewById(R.id.store);
        nameText = container.findViewById(R.id.name);
        arrowImage = container.findViewById(R.id.arrowImageView);
        avatarView = container.findViewById(R.id.profile_image);
        centreLogo = container.findViewById(R.id.centre_logo);
        separatorLine = container.findViewById(R.id.separating_line);

        avatarView.setOnClickListener(view -> {
            MainActivity mainActivity = MainActivity.getInstance();
            if(mainActivity != null) {
                mainActivity.openScreen(ApiPath.MORE_MENU.getPath());
            }
        });
    }

    public void updateArrow(MenuAdapter adapter, int accentColor) {
        Logger.info("HeaderGroupHolder", "openList: "+adapter.groupOpen);
        // When closed, app id 5 gets the switch-account icon and other apps get the down arrow;
        // when open, the up arrow is always used. Each drawable is tinted with the accent colour
        // before it is set.
        if(!adapter.groupOpen) {
            if(ThemeHelper.isAppId5()) {
                Drawable drawable = MallcommApplication.getDrawableResource(R.drawable
                        .icon_switch_account_no_margin);
                AppHelper.tintDrawable(drawable, accentColor);
                arrowImage.setImageDrawable(drawable);
            }
            else {
                Drawable drawable = MallcommApplication.getDrawableResource(R.drawable.ic_arrow_down);
                AppHelper.tintDrawable(drawable, accentColor);
                arrowImage.setImageDrawable(drawable);
            }
        }
        else {
            Drawable drawable = MallcommApplication.getDrawableResource(R.drawable.ic_arrow_up);
            AppHelper.tintDrawable(drawable, accentColor);
            arrowImage.setImageDrawable(drawable);
        }
    }

    /**
     * Clears the avatar's loading state; bindProfile calls it after the text and logo are set.
     */
    public void resetAvatar()
    {
        avatarView.setLoading(false);
    }

    /**
     * Name and store text come from ProfileHelper, not from the MoreMenuConfig. The centre logo
     * loads only when the active account has one.
     */
    public void bindProfile()
    {
        ProfileHelper profileHelper = ProfileHelper.getInstance();
        if(profileHelper != null)
        {
            nameText.setText(profileHelper.getFullName());
            storeText.setText(profileHelper.getActiveAccountName());
            avatarView.setVisibility(View.VISIBLE);
            // The logo is loaded from the active account, not from the account of any store row.
            if(profileHelper.activeAccount.centreLogo != null)
            {
                ImageLoader.getInstance().load(profileHelper.activeAccount.centreLogo).into(centreLogo);
            }
            else {
                Logger.warning("LOGO", "Account without centre_logo.");
            }
            resetAvatar();
        }
        else {
            Logger.error("MoreMenuFragment", "ProfileHelper is empty?");
        }
    }

    /**
     * Profile text is set first, then the theme colours. The arrow's current drawable is tinted,
     * then updateArrow swaps in the drawable for groupOpen, and the same tint and swap run once
     * more. The last updateArrow call decides which arrow ends up shown.
     */
    public void bindAccountColors(MoreMenuConfig account, MenuAdapter adapter) {
        bindProfile();
        nameText.setTextColor(account.theme.nameColor);
        separatorLine.setBackgroundColor(account.theme.headerColor);
        int accentColor = account.theme.accentColor;
        storeText.setTextColor(accentColor);
        Drawable drawable = arrowImage.getDrawable();
        AppHelper.tintDrawable(drawable, accentColor);
        arrowImage.setImageDrawable(drawable);
        updateArrow(adapter, accentColor);
        drawable = arrowImage.getDrawable();
        AppHelper.tintDrawable(drawable, accentColor);
        arrowImage.setImageDrawable(drawable);
        // The background of the whole header row comes from the theme's itemBackground.
        itemView.setBackgroundColor(account.theme.itemBackground);
        updateArrow(adapter, accentColor);
    }

}
