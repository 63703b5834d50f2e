package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;

/**
 * Common base for the holders MenuAdapter.onCreateChildViewHolder returns: StoreHolder and
 * MenuListHolder.
 */
public abstract class ChildHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
{
    public ChildHolder(View itemView) {
        super(itemView);
    }
}
