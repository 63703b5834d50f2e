/*
 * Holds the views and the item variable for one category button with a badge. A concrete subclass
 * supplies the views to this constructor and implements setItem to store the item and trigger a
 * rebind.
 */
package com.fenvaza.mallcomm.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvaza.mallcomm.model.Category;

/**
 * Views and variable of the quick_share_category_button layout; BadgeItemBinding binds them.
 */
public abstract class BaseItemBinding extends ViewDataBinding {
    public final FrameLayout badgeFrame;
    public final LinearLayout rootLayout;
    public final AppCompatImageView iconImage;
    public final AppCompatImageView iconShape;
    public final TextView iconText;

    /**
     * Set through the subclass's setItem and read when that subclass binds.
     */
    protected Category mItem;

    protected BaseItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                              FrameLayout badgeFrame, LinearLayout rootLayout, AppCompatImageView iconImage,
                              AppCompatImageView iconShape, TextView iconText) {
        // localFieldCount is the number of observable fields the base ViewDataBinding tracks for
        // this layout.
        super(bindingComponent, root, localFieldCount);
        this.badgeFrame = badgeFrame;
        this.rootLayout = rootLayout;
        this.iconImage = iconImage;
        this.iconShape = iconShape;
        this.iconText = iconText;
    }

    public abstract void setItem(Category item);
}
