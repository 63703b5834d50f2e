/*
 * Lays the more-menu out as two groups for the expandable list manager. Group 0 is the profile
 * header, with one store row per account in ProfileHelper. Group 1 is an empty placeholder header
 * with a single child that hosts the nested MenuListHolder. Group position doubles as the view
 * type for both headers and children. updateAccount stores the MoreMenuConfig, its header colour
 * and the nested list's saved states, then rebinds everything. Each bind reads these fields, and
 * the fragment sets groupOpen, which ProfileHeaderHolder reads to pick the arrow.
 */
package com.fenvaza.mallcomm.moremenu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.data.model.menu.ThemeDefaults;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.moremenu.adapter.holders.ChildHolder;
import com.fenvaza.mallcomm.moremenu.adapter.holders.HeaderHolder;
import com.fenvaza.mallcomm.moremenu.adapter.holders.MenuListHolder;
import com.fenvaza.mallcomm.moremenu.adapter.holders.PlaceholderHolder;
import com.fenvaza.mallcomm.moremenu.adapter.holders.ProfileHeaderHolder;
import com.fenvaza.mallcomm.moremenu.adapter.holders.StoreHolder;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

public class MenuAdapter extends AbstractExpandableItemAdapter<HeaderHolder, ChildHolder>
{
    /**
     * The most recent MenuListHolder made in onCreateChildViewHolder, read by the fragment to save the nested list
     * state. Null until onCreateChildViewHolder has created one.
     */
    private MenuListHolder menuListHolder;
    public MenuListHolder getMenuListHolder()
    {
        return menuListHolder;
    }

    private MoreMenuConfig account;
    private Context         context;
    /**
     * Starts at the theme default and changes only in updateAccount; it colours each store row's
     * separator.
     */
    int                     headerColor = ThemeDefaults.defaultColor;
    /**
     * Doubles as the group count, so the groups are 0 and 1.
     */
    int                     viewTypeCount = 2;
    /**
     * This and expandState are reapplied to the nested list on every bind of the group 1 child,
     * until the next updateAccount replaces them.
     */
    private Parcelable      layoutState;
    private Parcelable      expandState;

    public MenuAdapter(Context context) {
        // Ids come from getGroupId and getChildId, which return positions.
        setHasStableIds(true);
        this.context = context;
    }
    @Override
    public int getGroupCount() {
        return viewTypeCount;
    }

    @Override
    public int getChildCount(int groupPosition) {
        // The count follows the live accounts list, so three accounts give three store rows under
        // the header.
        if(groupPosition == 0) return ProfileHelper.getInstance().accounts.size();
        else if(groupPosition == 1) return 1;
        return 0;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Returns 0 or 1, which onCreateGroupViewHolder and onBindGroupViewHolder use to pick the
        // profile header or the placeholder.
        return groupPosition;
    }
    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return groupPosition;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // The id is only the position within its group, so store row 0 and the menu-list child
        // both get id 0.
        return childPosition;
    }

    /**
     * viewType comes from getChildItemViewType, so 0 means a store row and anything else the menu list. onCreateChildViewHolder creates the
     * matching holder for each case, which keeps both casts valid.
     */
    @Override
    public void onBindChildViewHolder(ChildHolder holder, int groupPosition, int childPosition, int viewType)
    {
        if(viewType == 0)
        {
            final StoreHolder storeHolder = (StoreHolder)holder;
            storeHolder.separatorLine.setBackgroundColor(headerColor);
            final ProfileHelper profile = ProfileHelper.getInstance();
            // childPosition stays below accounts.size() because getChildCount reports that size for group 0.
            final UserAccount account = profile.accounts.get(childPosition);
            storeHolder.titleText.setText(account.describeShort());

            if(account.centreLogo != null)
            {
                Logger.info("LOGO", account.centreLogo);
                ImageLoader.getInstance().load(account.centreLogo).into(storeHolder.logoView);
            }
            else {
                Logger.warning("LOGO", "Account without centre_logo.");
            }
            // A row is bold only when both localId and centreId match the active account.
            UserAccount active = profile.activeAccount;
            if(account.localId == active.localId && account.centreId == active.centreId) {
                storeHolder.titleText.setTypeface(null, Typeface.BOLD);
            }
            else {
                storeHolder.titleText.setTypeface(null, Typeface.NORMAL);
            }

            // A click saves the tapped account through ProfileHelper; this adapter does not rebind
            // after it.
            storeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileHelper.getInstance().saveAccount(account);
                    }
            });
        }
        else {
            final MenuListHolder menuHolder = (MenuListHolder)holder;
            // The config is bound before the state is restored, so the saved scroll position
            // applies to the new content.
            menuHolder.bindAccount(account);
            menuHolder.restoreState(expandState, layoutState);
        }
    }

    @Override
    public boolean getInitialGroupExpandedState(int groupPosition)
    {
        // Group 1 starts open so the menu list is visible; group 0, the store list, starts closed
        // unless a saved state says otherwise.
        if(groupPosition == 1) return true;
        return false;
    }
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(HeaderHolder groupHolder, int groupPosition, int x, int y, boolean expand) {
        // No expand or collapse request on any header is refused.
        return true;
    }

    @Override
    public void onBindGroupViewHolder(HeaderHolder holder, int groupPosition, int viewType)
    {
        if(viewType == 0)
        {
            ProfileHeaderHolder h = (ProfileHeaderHolder)holder;
            // The header stays unstyled until updateAccount has supplied a config.
            if(account != null && h != null)
            {
                h.bindAccountColors(account, this);
            }
        }
    }

    @Override
    public ChildHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_store, parent, false);
            return new StoreHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_list, parent, false);
            Logger.info("ADAPTER", "Store the menuListHolder.*");
            // Each new menu-list holder replaces the last one, and the fragment reads it through
            // getMenuListHolder when saving state.
            menuListHolder = new MenuListHolder(view);
            return menuListHolder;
        }
    }
    @Override
    public HeaderHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nav_header_main, parent, false);
            return new ProfileHeaderHolder(view);
        }
        else {
            // Group 1's header is a bare View with no layout, so the list under it looks
            // headerless.
            View view = new View(context);
            return new PlaceholderHolder(view);
        }
    }

    /**
     * Unlike the fragment's expand and collapse listeners, this also rebinds, so the header arrow
     * redraws.
     */
    public void setGroupOpen(boolean open) {
        groupOpen = open;
        notifyDataSetChanged();
    }
    /**
     * Public so the fragment's group listeners can write it directly;
     * ProfileHeaderHolder.updateArrow reads it.
     */
    public boolean groupOpen = false;

    public void updateAccount(Context context, MoreMenuConfig accountProfile, Parcelable layoutState, Parcelable expandState)
    {
        account = accountProfile;
        this.expandState = expandState;
        this.layoutState = layoutState;

        if(account != null) {
            // A null config falls back to the theme default colour.
            headerColor = account.theme.headerColor;
        }
        else {
            headerColor = ThemeDefaults.defaultColor;
        }
        notifyDataSetChanged();
    }
}
