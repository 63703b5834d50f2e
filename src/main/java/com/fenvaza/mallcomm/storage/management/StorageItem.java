/*
 * Backs one row of the storage screen for a single StorageType: summary and details hold the
 * item-count and size labels from CacheDirs, and clearRequested is the flag the screen sets before
 * clearing. clear acts only when that flag is true and resets it afterwards, which the screen's
 * observer watches.
 */
package com.fenvaza.mallcomm.storage.management;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

import com.fenvaza.mallcomm.Helpers.CacheDirs;
import com.fenvaza.mallcomm.MallcommApplication;

public class StorageItem {
    public MutableLiveData<Boolean> clearRequested = new MutableLiveData<>();
    public MutableLiveData<String> summary = new MutableLiveData<>();
    public MutableLiveData<String> details = new MutableLiveData<>();
    StorageType type;
    public StorageItem(StorageType t) {
        type = t;
        // The no-argument Handler needs a Looper on the constructing thread; the first refresh
        // runs after the constructor returns.
        new Handler().post(() -> { refresh(); });
    }

    public void clear(Context context) {

        if (Boolean.TRUE.equals(clearRequested.getValue())) {
            switch (type) {
                case database:
                    // The database is not deleted here; confirmRestart clears it and restarts the
                    // app.
                    StorageManagement.confirmRestart(context);
                    break;
                case imageCache:
                    CacheDirs.clearImageCache(MallcommApplication.getAppContext());
                    break;
                case icons:
                    CacheDirs.clearIcons(MallcommApplication.getAppContext());
                    break;
                case documents:
                    CacheDirs.clearDocuments(MallcommApplication.getAppContext());
                    break;
            }
            // Reset so the row is no longer marked and the manager can report itself idle.
            clearRequested.setValue(Boolean.FALSE);
        }
    }

    public CacheDirs.DirStats getInfo() {
        switch (type) {
            case database:
                return CacheDirs.databasesStats(MallcommApplication.getAppContext());
            case imageCache:
                return CacheDirs.imageCacheStats(MallcommApplication.getAppContext());
            case icons:
                return CacheDirs.iconsStats(MallcommApplication.getAppContext());
            case documents:
                return CacheDirs.documentsStats(MallcommApplication.getAppContext());
            // All four StorageType values are handled above, so refresh never receives null from
            // this switch.
            default:
                return null;
        }
    }

    public void refresh() {
        CacheDirs.DirStats stats = getInfo();
        summary.setValue(stats.getItemCountLabel());
        details.setValue(stats.getSizeLabel());
    }

    public enum StorageType {
        database,
        documents,
        icons,
        imageCache
    }
}
