package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.data.model.menu.AccountProfile;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.moremenu.adapter.list.MenuListAdapter;

import e.b.a.a.a.d.i_2;

/**
 * Child of group 1 that holds the nested menu RecyclerView. It is wired like the fragment's list,
 * with its own expandManager and touchManager.
 */
public class MenuListHolder extends ChildHolder
        implements i_2.c_2, i_2.b
{
    private RecyclerView menuList;
    private MenuListAdapter listAdapter;
    private LinearLayoutManager listLayoutManager;
    private i_2 expandManager;
    private e.b.a.a.a.e.c_2 touchManager;

    public MenuListHolder(View itemView)
    {
        super(itemView);
        menuList = itemView.findViewById(R.id.menuList);
        // Without R.id.menuList in the layout, every manager stays null. The getters then return
        // null, and restoreState and bindAccount do nothing.
        if(menuList != null) {
            listLayoutManager = new LinearLayoutManager(itemView.getContext());

            // Starts with no saved state. Earlier state arrives later through restoreState.
            expandManager = new i_2(null);
            expandManager.m(this);
            expandManager.l(this);

            touchManager = new e.b.a.a.a.e.c_2();

            listAdapter = new MenuListAdapter();
            RecyclerView.Adapter expandingAdapter = expandManager.b(listAdapter);
            RecyclerView.Adapter swipeAdapter = touchManager.h(expandingAdapter);

            menuList.setLayoutManager(listLayoutManager);
            menuList.setAdapter(swipeAdapter);
            menuList.setHasFixedSize(false);
            touchManager.c(menuList);
            expandManager.a(menuList);
        }
    }

    @Override
    public void b(int i, boolean b, Object o) { }

    @Override
    public void e(int i, boolean b, Object o) { }

    public Parcelable getExpandState() {
        Parcelable re = null;
        if(expandManager != null) {
            re = expandManager.d();
        }
        return re;
    }
    public Parcelable getLayoutState() {
        Parcelable re = null;
        if(listLayoutManager != null) {
            re = listLayoutManager.d1();
        }
        return re;
    }

    /**
     * Expand and layout parts are restored independently, and a null argument leaves that part
     * unchanged. MenuAdapter calls this on every bind of the menu list.
     */
    public void restoreState(Parcelable expandState, Parcelable layoutState)
    {
        Logger.info("ADAPTER", "restore state");
        if(expandState != null) {
            if(expandManager != null) {
                Logger.info("ADAPTER", "restore expanding");
                expandManager.j(expandState);
            }
        }

        if(layoutState != null) {
            if(listLayoutManager != null) {
                Logger.info("ADAPTER", "restore swiping");
                listLayoutManager.c1(layoutState);
            }
        }

    }

    /**
     * A null account leaves the list showing its previous account.
     */
    public void bindAccount(AccountProfile account) {
        if(account != null) {
            if(listAdapter != null) {
                listAdapter.setAccount(account);
            }
        }
    }
}
