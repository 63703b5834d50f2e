/*
 * Child row of group 1 that hosts its own RecyclerView for MenuListAdapter, wrapped by its own
 * expandable and swipe managers in the same order as the outer list. The fragment pulls this
 * list's expand and scroll state through getListExpandState and getLayoutState when saving.
 * MenuAdapter pushes that state back on each bind by calling bindAccount and then restoreState. If
 * the inflated row has no menuList view, every manager and adapter field stays null, the getters
 * return null and the other methods do nothing.
 */
package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.moremenu.adapter.list.MenuListAdapter;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

public class MenuListHolder extends ChildHolder
        implements RecyclerViewExpandableItemManager.OnGroupExpandListener, RecyclerViewExpandableItemManager.OnGroupCollapseListener
{
    private RecyclerView menuList;
    private MenuListAdapter listAdapter;
    private LinearLayoutManager listLayoutManager;
    private RecyclerViewExpandableItemManager expandManager;
    private RecyclerViewSwipeManager touchManager;

    public MenuListHolder(View itemView)
    {
        super(itemView);
        menuList = itemView.findViewById(R.id.menuList);
        if(menuList != null) {
            listLayoutManager = new LinearLayoutManager(itemView.getContext());

            // It starts with no saved state; any earlier state arrives later through restoreState
            // when MenuAdapter binds this row.
            expandManager = new RecyclerViewExpandableItemManager(null);
            expandManager.setOnGroupExpandListener(this);
            expandManager.setOnGroupCollapseListener(this);

            touchManager = new RecyclerViewSwipeManager();

            listAdapter = new MenuListAdapter();
            // The wrap order matches the fragment: the list adapter, then the expandable wrapper,
            // then the swipe wrapper, with the outermost set on menuList.
            RecyclerView.Adapter expandingAdapter = expandManager.createWrappedAdapter(listAdapter);
            RecyclerView.Adapter swipeAdapter = touchManager.createWrappedAdapter(expandingAdapter);

            menuList.setLayoutManager(listLayoutManager);
            menuList.setAdapter(swipeAdapter);
            menuList.setHasFixedSize(false);
            touchManager.attachRecyclerView(menuList);
            expandManager.attachRecyclerView(menuList);
        }
    }

    /**
     * Both listeners are registered on expandManager but take no action for this list.
     */
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) { }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) { }

    public Parcelable getListExpandState() {
        Parcelable state = null;
        if(expandManager != null) {
            state = expandManager.getSavedState();
        }
        return state;
    }
    public Parcelable getLayoutState() {
        Parcelable state = null;
        if(listLayoutManager != null) {
            state = listLayoutManager.onSaveInstanceState();
        }
        return state;
    }

    /**
     * Each part is skipped when its state is null or its manager was never built, so a first bind
     * with no saved state changes nothing.
     */
    public void restoreState(Parcelable expandState, Parcelable layoutState)
    {
        Logger.info("ADAPTER", "restore state");
        if(expandState != null) {
            if(expandManager != null) {
                Logger.info("ADAPTER", "restore expanding");
                expandManager.restoreState(expandState);
            }
        }

        if(layoutState != null) {
            if(listLayoutManager != null) {
                Logger.info("ADAPTER", "restore swiping");
                listLayoutManager.onRestoreInstanceState(layoutState);
            }
        }

    }

    /**
     * A null config leaves the list adapter showing whatever it was given before.
     */
    public void bindAccount(MoreMenuConfig account) {
        if(account != null) {
            if(listAdapter != null) {
                listAdapter.setAccount(account);
            }
        }
    }
}
