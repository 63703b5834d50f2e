/*
 * Declares the views of the storage screen and its manager variable, with the check boxes,
 * summaries and details passed in as arrays indexed by row. A concrete subclass supplies the
 * arrays, binds them, and implements setManager.
 */
package com.fenvaza.mallcomm.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvaza.mallcomm.storage.management.StorageManagement;

/**
 * Views and variable of the content_storage_management_layout layout; StorageManagementLayoutBinding
 * binds them. The rows follow StorageItem.StorageType: database, documents, icons, imageCache.
 */
public abstract class StorageManagementBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final TextView clearDirectories;
    /**
     * The check boxes, summaries and details arrays share one row index, so entry i in each
     * belongs to the same storage type.
     */
    public final CheckBox[] checks;
    public final TextView[] summaries;
    public final TextView[] details;

    /**
     * Set through setManager; the subclass reads this value when it binds and is expected to
     * handle null.
     */
    protected StorageManagement.StorageStateManager mManager;

    protected StorageManagementBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                       Toolbar toolbar, TextView clearDirectories, CheckBox[] checks,
                                       TextView[] summaries, TextView[] details) {
        super(bindingComponent, root, localFieldCount);
        this.toolbar = toolbar;
        this.clearDirectories = clearDirectories;
        this.checks = checks;
        this.summaries = summaries;
        this.details = details;
    }

    public abstract void setManager(StorageManagement.StorageStateManager manager);
}
