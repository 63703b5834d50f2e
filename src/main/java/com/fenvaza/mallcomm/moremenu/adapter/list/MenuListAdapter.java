/*
 * Backs an expandable RecyclerView with a MoreMenuConfig: its items are the groups and each item's
 * children are the child rows. Both kinds share RowHolder and bindRow, which apply the theme
 * colours, load the icon and wire the tap to MenuChild.select. Group binding then adds the arrow.
 * For a group with children, it also removes that tap so the expandable item manager handles it.
 */
package com.fenvaza.mallcomm.moremenu.adapter.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.data.model.menu.MenuChild;
import com.fenvaza.mallcomm.oneview.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

/**
 * The nested menu of the More menu: one group per menu entry, its children below it. An entry
 * with children expands on a tap; any other entry opens its screen in the current tab.
 */
public class MenuListAdapter extends AbstractExpandableItemAdapter<MenuListAdapter.RowHolder, MenuListAdapter.RowHolder> {

    public static class RowHolder extends AbstractExpandableItemViewHolder {
        final TextView title;
        final ImageView icon;
        final ImageView arrow;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            arrow = itemView.findViewById(R.id.arrowImageView);
        }
    }

    private MoreMenuConfig account;

    public MenuListAdapter() {
        setHasStableIds(true);
    }

    public void setAccount(MoreMenuConfig account) {
        this.account = account;
        // Replacing the config redraws every row, since no finer change notification is sent.
        notifyDataSetChanged();
    }

    private MenuChild getGroup(int groupPosition) {
        return account.items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // With no config set there are no groups, so the list stays empty.
        return account == null ? 0 : account.items.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return getGroup(groupPosition).children.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions and child ids are positions within their group, so ids follow
        // order rather than content.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public RowHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_group, parent, false));
    }

    @Override
    public RowHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_child, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(RowHolder holder, int groupPosition, int viewType) {
        MenuChild item = getGroup(groupPosition);
        // bindRow runs first and sets a click listener, which the branch below clears for a group
        // with children; this order must stay.
        bindRow(holder, item);
        if (item.children.isEmpty()) {
            holder.arrow.setVisibility(View.GONE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
            // The arrow follows the holder's current expand state, up when expanded and down when
            // collapsed, tinted with the accent colour.
            holder.arrow.setImageResource(holder.getExpandState().isExpanded() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            holder.arrow.setColorFilter(account.theme.accentColor);
            // An entry with children only expands and collapses; the manager handles the tap.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public void onBindChildViewHolder(RowHolder holder, int groupPosition, int childPosition, int viewType) {
        bindRow(holder, getGroup(groupPosition).children.get(childPosition));
    }

    private void bindRow(RowHolder holder, final MenuChild item) {
        holder.title.setText(item.getInfo().getTitle());
        // Colours come straight from the theme, so if normalize has not run, a colour of 0 paints
        // fully transparent.
        holder.title.setTextColor(account.theme.nameColor);
        holder.itemView.setBackgroundColor(account.theme.itemBackground);
        String icon = item.getInfo().icon;
        // A null or empty icon hides the view, so a recycled row never keeps the previous row's
        // image.
        if (icon != null && !icon.isEmpty()) {
            holder.icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(icon).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // Each tap builds a new NavigationTarget for the select call.
        holder.itemView.setOnClickListener(v -> item.select(new NavigationTarget()));
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RowHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Matches the arrow logic: only groups with children can expand or collapse.
        return !getGroup(groupPosition).children.isEmpty();
    }
}
