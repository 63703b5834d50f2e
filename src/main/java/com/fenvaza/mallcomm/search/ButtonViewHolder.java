/*
 * Holds one inflated search-button view for SearchButtonAdapter, with no extra state.
 */
package com.fenvaza.mallcomm.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ButtonViewHolder extends RecyclerView.ViewHolder {

    public ButtonViewHolder(View itemView) {
        super(itemView);
    }
}
