package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;

/**
 * Common base for the holders MenuAdapter.onCreateGroupViewHolder returns: ProfileHeaderHolder and
 * PlaceholderHolder.
 */
public abstract class HeaderHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
{
    public HeaderHolder(View itemView) {
        super(itemView);
    }
}
