package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;

/**
 * Common base for the holders MenuAdapter.o returns: ProfileHeaderHolder and PlaceholderHolder.
 */
public abstract class HeaderHolder extends e.b.a.a.a.f.b
{
    public HeaderHolder(View itemView) {
        super(itemView);
    }
}
