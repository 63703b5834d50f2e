/*
 * Shows the more-menu as an expandable list: group 0 is the profile header with one store row per
 * account, and group 1 holds the nested menu list. onViewCreated builds the expand and swipe
 * adapter chain around MenuAdapter. It binds any menu already cached by MoreMenuManager at once,
 * then calls loadAccount for a fresh one and binds that too. onSaveInstanceState caches the expand
 * and scroll state of both the outer list and the nested list in fields. bindAccount passes the
 * nested states to the adapter, and restoreState reapplies the outer ones. The group listeners
 * keep the adapter's groupOpen flag in step with group 0, which the header arrow reads.
 */
package com.fenvaza.mallcomm.moremenu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Helpers.DialogHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.MoreMenuManager;
import com.fenvaza.mallcomm.data.model.menu.MoreMenuConfig;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.moremenu.adapter.MenuAdapter;
import com.fenvaza.mallcomm.moremenu.adapter.holders.MenuListHolder;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.views.AvatarView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

public class MoreMenuFragment extends MallcommFragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener
{
    /**
     * Holds the last outState from onSaveInstanceState, so onViewCreated can still find the expand state when the view is
     * rebuilt with a null bundle.
     */
    Bundle              savedState;
    /**
     * Set only in onSaveInstanceState and read by restoreState. The local variable of the same name in onViewCreated shadows
     * it and never writes this field.
     */
    Parcelable          expandState;
    /**
     * Scroll state of the outer LinearLayoutManager, cached in onSaveInstanceState and reapplied
     * by restoreState.
     */
    Parcelable          layoutState;
    /**
     * Captured from the nested menu list in onSaveInstanceState and handed back through bindAccount.
     */
    Parcelable          menuExpandState;
    /**
     * Scroll state of the nested menu list, handed to MenuAdapter.updateAccount through
     * bindAccount.
     */
    Parcelable          menuLayoutState;

    /**
     * Created in onViewCreated, so it is null before the view exists; bindAccount and
     * onBadgeUpdated check for that.
     */
    private MenuAdapter         menuAdapter;
    /**
     * Set in onCreateView to the inflated root, so hideProfileAvatar and refreshProfileAvatar need
     * the view to exist.
     */
    private RecyclerView        recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Wraps the expandable adapter and is attached to recyclerView together with expandManager.
     */
    RecyclerViewSwipeManager             touchManager;
    RecyclerViewExpandableItemManager expandManager;

    /**
     * Neither refresh kind is offered for this screen, and onShortRefresh below is left empty.
     */
    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    @Override
    public String getScreenName() {
        return ApiPath.MORE_MENU.getTitle();
    }

    @Override
    public void onShortRefresh() {

    }

    /**
     * Saves only once the view is built, since expandManager is null before onViewCreated. Besides writing
     * outState, it caches the states in fields that last as long as this fragment instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.info("TABS", "onSaveInstanceState: MoreMenu");
        // expanding
        Logger.info("ADAPTER", "save state");
        if(expandManager != null) {
            Parcelable expandedState = expandManager.getSavedState();
            // This key must match the one read in onViewCreated.
            outState.putParcelable("RecyclerViewExpandableItemManager", expandedState);

            // layoutManager is set in onViewCreated before expandManager, so it is non-null
            // whenever this branch runs.
            layoutState = layoutManager.onSaveInstanceState();
            expandState = expandManager.getSavedState();
            if(menuAdapter != null) {
                // The holder stays null until the adapter has created the group 1 child row, and
                // then no nested state is captured.
                MenuListHolder holder = menuAdapter.getMenuListHolder();
                if(holder != null) {
                    Logger.info("ADAPTER", "save state also for menuList");
                    menuLayoutState = holder.getLayoutState();
                    Logger.info("ADAPTE", String.valueOf(menuLayoutState != null));
                    menuExpandState = holder.getListExpandState();
                    Logger.info("ADAPTE", String.valueOf(menuExpandState != null));

                }
            }
        }
        // Keeps a reference to the bundle itself so a later onViewCreated in this instance can
        // read the expand state back from it.
        savedState = outState;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A new manager is made on every view build, so the cached layoutState is applied later by
        // restoreState rather than here.
        layoutManager = new LinearLayoutManager(getContext());

        Parcelable expandState;
        // The system bundle is tried first; the bundle cached by this instance is only the
        // fallback.
        if(savedInstanceState != null) {
            expandState = savedInstanceState.getParcelable("RecyclerViewExpandableItemManager");
        }
        else {
            expandState = null;
        }

        if(expandState == null) {
            if(savedState != null) {
                expandState = savedState.getParcelable("RecyclerViewExpandableItemManager");
            }
        }

        // A null state lets the adapter's getInitialGroupExpandedState decide, which leaves group
        // 0 closed and group 1 open.
        expandManager = new RecyclerViewExpandableItemManager(expandState);
        expandManager.setOnGroupExpandListener(this);
        expandManager.setOnGroupCollapseListener(this);

        touchManager = new RecyclerViewSwipeManager();
        menuAdapter = new MenuAdapter(getContext());
        // The wrap order is MenuAdapter, then the expandable wrapper, then the swipe wrapper, and
        // only the outermost adapter goes on the RecyclerView.
        RecyclerView.Adapter expandingAdapter = expandManager.createWrappedAdapter(menuAdapter);
        RecyclerView.Adapter swipeAdapter = touchManager.createWrappedAdapter(expandingAdapter);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(swipeAdapter);
        recyclerView.setHasFixedSize(false);
        // Both managers attach only after the layout manager and the wrapped adapter are set.
        touchManager.attachRecyclerView(recyclerView);
        expandManager.attachRecyclerView(recyclerView);

        // A cached menu is bound at once so the list has content while loadAccount runs;
        // loadAccount then binds the fetched menu a second time.
        MoreMenuConfig menu = com.fenvaza.mallcomm.api.managers.MoreMenuManager.getInstance().getMenu();
        if(menu != null)
        {
            bindAccount(menu);
        }
        loadAccount();

    }


    @Override
    public String getSubtitle() {
        return MallcommApplication.getStringResource(R.string.fragment_title_menu);
    }


    @Override
    public void onBadgeUpdated() {
        super.onBadgeUpdated();
        // Rebinding every row lets views that show badges pick up the new counts.
        if(menuAdapter!=null) menuAdapter.notifyDataSetChanged();
    }
    /**
     * Finds the avatar anywhere in the list's view tree, and does nothing when the header row is
     * not currently laid out.
     */
    public void hideProfileAvatar() {
        AvatarView profileAvatar =
                recyclerView.findViewById(R.id.profile_image);
        if (profileAvatar != null) {
            profileAvatar.setLoading(false);
        }
    }
    public void loadAccount()
    {
        // The listener reads the menu back from the manager singleton instead of from the
        // ApiResult.
        MoreMenuManager.getInstance().createTask(new ResultListener() {
            @Override
            public void onResult(ApiResult result)
            {
                MoreMenuManager manager = com.fenvaza.mallcomm.api.managers.MoreMenuManager.getInstance();
                MoreMenuConfig account = manager.getMenu();
                if(account != null)
                {
                    bindAccount(account);
                }
                else {
                    // If the manager still has no menu, the retry button calls loadAccount again,
                    // which starts a new task each time.
                    final DialogInterface.OnClickListener reload = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadAccount();
                        }
                    };

                    DialogHelper.showRetryDialog(getActivity(), reload);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reapplies the states cached by the last onSaveInstanceState, skipping any part that is null. After restoring
     * expansion it passes group 0's open state to setGroupOpen, so the adapter's groupOpen flag
     * follows it.
     */
    public void restoreState()
    {
        Logger.info("TABS", "restoreState: MoreMenu");
        if(expandState != null) {
            expandManager.restoreState(expandState);
            boolean groupOpen = expandManager.isGroupExpanded(0);
            menuAdapter.setGroupOpen(groupOpen);
        }
        if(layoutState != null) {
            layoutManager.onRestoreInstanceState(layoutState);
        }
    }
    /**
     * Uses the same lookup as hideProfileAvatar and does nothing when the header is not laid out.
     */
    public void refreshProfileAvatar() {
        AvatarView profileAvatar =
                recyclerView.findViewById(R.id.profile_image);
        if (profileAvatar != null) profileAvatar.refresh();
    }
    /**
     * Only group 0 drives groupOpen. Unlike setGroupOpen, no notifyDataSetChanged() call follows here.
     */
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        if(menuAdapter != null)
        {
            if(groupPosition == 0) {
                menuAdapter.groupOpen = true;
            }
        }
    }

    /**
     * Uses the nested-list states captured by the last onSaveInstanceState, or null when none have
     * been saved yet.
     */
    public void bindAccount(MoreMenuConfig account)
    {
        if(menuAdapter != null)
        {
            // No-op until onViewCreated has created menuAdapter.
            menuAdapter.updateAccount(getContext(), account, menuLayoutState, menuExpandState);
            // Runs after updateAccount, so the outer expand and scroll state is applied over the
            // newly bound data.
            restoreState();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        if(menuAdapter != null)
        {
            if(groupPosition == 0) {
                menuAdapter.groupOpen = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("TABS", "onCreate: MoreMenu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
    {
        Logger.info("TABS", "onCreateView: MoreMenu");
        // The layout's root must be a RecyclerView for this cast; onViewCreated and the avatar
        // lookups all use this field.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_more_menu, container, false);
        return recyclerView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

}
