/*
 * Shows the storage screen, with one StorageItem per cache kind held by StorageStateManager and
 * bound into the layout. The clear button clears every item whose clearRequested flag is set,
 * leaving the database for last, and then refreshes all counts and sizes. Clearing the database
 * goes through confirmRestart, which deletes it and restarts the app, warning the user only until
 * the first OK.
 */
package com.fenvaza.mallcomm.storage.management;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.binding.StorageManagementBinding;
import com.fenvaza.mallcomm.fragments.SettingsFragment;
import com.fenvaza.mallcomm.oneview.R;

import java.util.HashMap;
import java.util.Map;

public class StorageManagement extends BaseActivity {
    public StorageStateManager manager = new StorageStateManager();
    TextView clearButton;

    /**
     * The database is cleared before any dialog appears, so Cancel only skips the restart. Once
     * the user has pressed OK, dialog_shown stays true in userPrefs and later calls restart at
     * once.
     */
    public static void confirmRestart(final Context context) {
        final SharedPreferences preferences = MallcommApplication.getAppContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        SettingsFragment.clearDatabase();
        boolean dialogShown = preferences.getBoolean("dialog_shown", false);
        if (dialogShown) {
            MallcommApplication.restartApp();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("App Restart Warning");
            builder.setMessage("The app is about to restart due to rebuilding the database after clearing");

            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    editor.putBoolean("dialog_shown", true);
                    // commit writes synchronously, so the flag is stored before the restart
                    // begins.
                    editor.commit();
                    MallcommApplication.restartApp();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    public void refresh() {
        manager.refreshAll();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StorageManagementBinding binding = DataBindingUtil.setContentView(this, R.layout.content_storage_management_layout);
        binding.invalidateAll();
        // Setting the lifecycle owner lets the layout follow the items' LiveData values.
        binding.setManager(manager);
        binding.setLifecycleOwner(this);
        binding.executePendingBindings();
        ThemeHelper.setupLogo(this, true);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.storage_data_toolbar_title);

        // Reads the stats now; each StorageItem has also posted its own refresh from its
        // constructor.
        refresh();

        // clearing turns true as soon as any item is marked and turns false only after every item
        // is unmarked.
        Observer<Boolean> onClear =  (value) -> {
                if (Boolean.TRUE.equals(value)) {
                    manager.clearing.setValue(Boolean.TRUE);
                } else if (manager.isIdle()) {
                    manager.clearing.setValue(Boolean.FALSE);
                }
            };
        manager.observe(this, onClear);

        clearButton = findViewById(R.id.clear_directories);
        clearButton.setOnClickListener(v1 -> {
            // Marked items are cleared and then every row's labels are read again.
            manager.clearAll(this);
            refresh();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public static class StorageStateManager {
        /**
         * A HashMap gives no iteration order, which is why clearAll handles the database key
         * separately.
         */
        public Map<StorageItem.StorageType, StorageItem> items = new HashMap<>();

        public MutableLiveData<Boolean> clearing = new MutableLiveData<>();

        public StorageStateManager() {
            addItem(StorageItem.StorageType.database);
            addItem(StorageItem.StorageType.icons);
            addItem(StorageItem.StorageType.documents);
            addItem(StorageItem.StorageType.imageCache);
        }

        /**
         * Each StorageItem posts a refresh when created, so the manager must be built on a thread
         * with a Looper.
         */
        private void addItem(StorageItem.StorageType t) { items.put(t, new StorageItem(t)); }

        /**
         * Clearing the database can restart the app, so every other marked item is cleared first.
         */
        public void clearAll(Context context) {
            // Make sure we dont clear the DB first
            for (StorageItem i : items.values()) {
                if (i.type != StorageItem.StorageType.database) {
                    i.clear(context);
                }
            }
            // ..And then we clear the cached db data
            if (items.containsKey(StorageItem.StorageType.database)) {
                items.get(StorageItem.StorageType.database).clear(context);
            }
        }

        /**
         * True when no item is marked for clearing; an unset flag counts as not marked.
         */
        public boolean isIdle() {
            for (StorageItem i : items.values()) {
                Boolean requested = i.clearRequested.getValue();
                if (Boolean.TRUE.equals(requested)) {
                    return false;
                }
            }
            return true;
        }

        public void refreshAll() { for (StorageItem i : items.values()) { i.refresh(); } }

        /**
         * The same observer is attached to all items, so it runs whenever any single flag changes.
         */
        public void observe(LifecycleOwner host, Observer<Boolean> observer) {
            for (StorageItem i: items.values()) {
                i.clearRequested.observe(host, observer);
            }
        }

        public static class Booleans {
            /**
             * normalize unboxes its argument and so needs a non-null value; isTrue treats null as
             * false.
             */
            public static Boolean normalize(Boolean value) {
                return value ? Boolean.TRUE : Boolean.FALSE;
            }

            public static boolean isTrue(Boolean value) {
                return value != null && value;
            }
        }
    }
}
