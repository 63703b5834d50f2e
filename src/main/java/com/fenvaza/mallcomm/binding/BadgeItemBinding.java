/*
 * Data-binding class for a badge item layout. It maps the layout's views by id into the base
 * class's fields and accepts a Category as its only variable. The dirty flags only record whether
 * a rebind is pending. executeBindings just clears them, so setting the item stores it without
 * changing any view here.
 */
package com.fenvaza.mallcomm.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvaza.mallcomm.BR;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

public class BadgeItemBinding extends BaseItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.badgeFrame, 1);
        sViewsWithIds.put(R.id.iconShape, 2);
        sViewsWithIds.put(R.id.iconImage, 3);
        sViewsWithIds.put(R.id.iconText, 4);
    }

    private long mDirtyFlags = -1L;

    public BadgeItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private BadgeItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The views are passed in the base constructor's parameter order, not slot order: slot 1
        // frame, 0 root, 3 image, 2 shape, 4 text.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[1]
            , (LinearLayout) bindings[0]
            , (AppCompatImageView) bindings[3]
            , (AppCompatImageView) bindings[2]
            , (TextView) bindings[4]
            );
        // Clears the root's tag before setRootTag records this binding on the view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the single flag meaning everything must be rebound.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set flag means a rebind is still pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only BR.item is accepted, cast to Category; a value of another type throws
        // ClassCastException.
        if (BR.item == variableId) {
            setItem((Category) variable);
        }
        else {
            // Any other id is rejected, so the caller can tell the variable does not belong
            // to this layout.
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(Category item) {
        // Only stores the item; no flag is set and no rebind is requested.
        this.mItem = item;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so no field change triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the flags without updating any view.
            mDirtyFlags = 0L;
        }
    }
}
