/*
 * Binds four storage rows and a clear button to a StorageStateManager. The static table gives each
 * view a slot, and mapBindings uses that table to fill the bindings array, which the constructor
 * splits into per-row arrays. executeBindings re-registers the LiveData fields of each row and
 * copies their values into the views. A change to any field marks the binding dirty, and the next
 * pass rebinds everything. Check box taps write back to clearRequested only when the value really
 * changed.
 */
package com.fenvaza.mallcomm.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvaza.mallcomm.BR;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.storage.management.StorageItem;
import com.fenvaza.mallcomm.storage.management.StorageManagement;

/**
 * Binds the storage screen to its manager: each row shows its item's summary and details, its
 * check box follows clearRequested both ways, and the clear button is enabled while clearing is
 * true. Local fields 3*row+0/1/2 are a row's clearRequested/summary/details; field 12 is clearing.
 */
public class StorageManagementLayoutBinding extends StorageManagementBinding {

    /**
     * The row order is the enum order, so row r reads the manager item for TYPES[r].
     */
    private static final StorageItem.StorageType[] TYPES = StorageItem.StorageType.values();
    /**
     * These three id arrays must list rows in the same order as TYPES, or a row would show another
     * type's data.
     */
    private static final int[] CHECK_IDS = {R.id.storage_database_check, R.id.storage_documents_check,
            R.id.storage_icons_check, R.id.storage_image_cache_check};
    private static final int[] SUMMARY_IDS = {R.id.storage_database_summary, R.id.storage_documents_summary,
            R.id.storage_icons_summary, R.id.storage_image_cache_summary};
    private static final int[] DETAILS_IDS = {R.id.storage_database_details, R.id.storage_documents_details,
            R.id.storage_icons_details, R.id.storage_image_cache_details};
    /**
     * The fields of four rows take slots 0 to 11, so clearing uses the next one, 12.
     */
    private static final int CLEARING_FIELD = 12;

    /**
     * Slot 0 is the root, 1 the toolbar, 2 the clear button, then check box, summary and details per
     * row.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 0 stays the root, found without an id; for example, row 2 puts its check box at 9,
        // its summary at 10 and its details at 11.
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.clear_directories, 2);
        for (int row = 0; row < 4; row++) {
            sViewsWithIds.put(CHECK_IDS[row], 3 + row * 3);
            sViewsWithIds.put(SUMMARY_IDS[row], 4 + row * 3);
            sViewsWithIds.put(DETAILS_IDS[row], 5 + row * 3);
        }
    }

    private long mDirtyFlags = -1L;

    public StorageManagementLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // 15 slots are the root, the toolbar, the clear button, and three views for each of four
        // rows.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 15, null, sViewsWithIds));
    }

    private StorageManagementLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 13 local fields cover 12 row fields plus clearing; the constructor picks every third
        // binding for each array.
        super(bindingComponent, root, 13, (Toolbar) bindings[1], (TextView) bindings[2],
                new CheckBox[]{(CheckBox) bindings[3], (CheckBox) bindings[6], (CheckBox) bindings[9], (CheckBox) bindings[12]},
                new TextView[]{(TextView) bindings[4], (TextView) bindings[7], (TextView) bindings[10], (TextView) bindings[13]},
                new TextView[]{(TextView) bindings[5], (TextView) bindings[8], (TextView) bindings[11], (TextView) bindings[14]});
        // The root tag is cleared and then set by setRootTag, so DataBindingUtil can find this
        // binding from the root view.
        root.setTag(null);
        setRootTag(root);
        for (int row = 0; row < 4; row++) {
            final int index = row;
            checks[row].setOnCheckedChangeListener((button, isChecked) -> {
                StorageItem item = itemAt(index);
                // Writing only on a real change stops the loop in which setChecked in
                // executeBindings fires this listener, the listener sets the LiveData, and that
                // change triggers another rebind.
                if (item != null && !Boolean.valueOf(isChecked).equals(item.clearRequested.getValue())) {
                    item.clearRequested.setValue(isChecked);
                }
            });
        }
        invalidateAll();
    }

    private StorageItem itemAt(int row) {
        // Null before a manager is set or when the manager has no item of that type; such rows are
        // neither observed nor updated.
        return mManager != null ? mManager.items.get(TYPES[row]) : null;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Every change sets the same single bit; this binding does not track which field
            // changed.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.manager == variableId) {
            setManager((StorageManagement.StorageStateManager) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setManager(StorageManagement.StorageStateManager manager) {
        this.mManager = manager;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true tells the base class that the change matters, which leads to a rebind.
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Flags are cleared before the values are read, so a change made during this pass
            // marks the binding dirty again.
            mDirtyFlags = 0L;
        }
        for (int row = 0; row < 4; row++) {
            StorageItem item = itemAt(row);
            // Registrations are renewed on every pass, so swapping the manager moves observation
            // to the new items and drops the old ones.
            updateLiveDataRegistration(row * 3, item != null ? item.clearRequested : null);
            updateLiveDataRegistration(row * 3 + 1, item != null ? item.summary : null);
            updateLiveDataRegistration(row * 3 + 2, item != null ? item.details : null);
            // A row with no item keeps whatever its views last showed.
            if (item != null) {
                checks[row].setChecked(StorageManagement.StorageStateManager.Booleans.isTrue(item.clearRequested.getValue()));
                summaries[row].setText(item.summary.getValue());
                details[row].setText(item.details.getValue());
            }
        }
        updateLiveDataRegistration(CLEARING_FIELD, mManager != null ? mManager.clearing : null);
        // The button is disabled whenever there is no manager or clearing is not true.
        clearDirectories.setEnabled(mManager != null
                && StorageManagement.StorageStateManager.Booleans.isTrue(mManager.clearing.getValue()));
    }
}
