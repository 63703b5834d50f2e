package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;

/**
 * Common base for the holders MenuAdapter.m returns: StoreHolder and MenuListHolder.
 */
public abstract class ChildHolder extends e.b.a.a.a.f.b
{
    public ChildHolder(View itemView) {
        super(itemView);
    }
}
