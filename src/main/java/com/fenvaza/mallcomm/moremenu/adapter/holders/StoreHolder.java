/*
 * Holds the views of one store row under group 0; MenuAdapter sets the title, logo and separator
 * colour directly through these public fields on each bind.
 */
package com.fenvaza.mallcomm.moremenu.adapter.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvaza.mallcomm.oneview.R;

public class StoreHolder extends ChildHolder
{
    public TextView titleText;
    public ImageView logoView;
    public LinearLayout separatorLine;

    public StoreHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.title);
        logoView = itemView.findViewById(R.id.center_logo);
        separatorLine = itemView.findViewById(R.id.separating_line);
    }
}
