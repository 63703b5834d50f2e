package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;

/**
 * Wraps the empty View that MenuAdapter.onCreateGroupViewHolder builds for group 1.
 */
public class PlaceholderHolder extends HeaderHolder
{
    public PlaceholderHolder(View itemView) {
        super(itemView);
    }
}
