/*
 * Developer screen that lists API and plugin base URLs in two RecyclerViews, each backed by a
 * sorted set stored in AppEnvironment preferences. Tapping an item makes it the current URL in
 * DeveloperMode, and long-pressing removes an item the user added. The add buttons open a dialog
 * whose text becomes a new URL. Every add or delete updates the adapter, the local set and the
 * stored set together. Choosing an API URL sets hasChanges, and then leaving the screen resets the
 * session.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Helpers.SessionHelper;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.BaseActivity;

import java.util.Set;
import java.util.TreeSet;

public class DevModeActivity extends BaseActivity
{
    /**
     * Set only by picking an API URL. Picking a plugin URL, adding or deleting leaves it false.
     */
    boolean hasChanges = false;

    /**
     * Built-in URLs. They seed the lists when nothing is stored, and long press cannot delete
     * them.
     */
    Set<String> defaultApiUrls;
    Set<String> defaultPluginUrls;
    /**
     * Working copies shown by the adapters and written back to preferences after each add or
     * delete.
     */
    Set<String> apiUrls;
    Set<String> pluginUrls;

    DevModeAdapter apiAdapter;
    DevModeAdapter pluginAdapter;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(hasChanges)
        {
            // Once an API URL has been chosen, the session is reset and the screen is finished
            // instead of using the normal back handling.
            SessionHelper.resetSession();
            finish();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_mode_list);

        ThemeHelper.setupLogo(this, true);

        // A TreeSet keeps entries sorted and drops duplicates, so the list shows URLs in
        // alphabetical order, not in the order they were added.
        defaultApiUrls = new TreeSet<>();
        defaultApiUrls.add(MallcommApplication.getStringResource(R.string.url_uk_api));
        defaultApiUrls.add("https://dev-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://staging-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://dev1-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://dev2-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://dev3-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://dev4-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://dev5-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://staging1-api.service-two.example/app/v4.1");
        defaultApiUrls.add("https://staging2-api.service-two.example/app/v4.1");
        defaultApiUrls.add("https://staging3-api.service-two.example/app/v4.1");
        defaultApiUrls.add("https://staging4-api.service-two.example/app/v4.1");
        defaultApiUrls.add("https://staging5-api.service-two.example/app/v4.1");
        defaultApiUrls.add("https://devuser1-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://devuser2-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://devuser3-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://devuser4-api.service-one.example/app/v4.1");
        defaultApiUrls.add("https://devuser5-api.service-one.example/app/v4.1");

        // The defaults apply only while nothing is stored under DEV_MODE_API_SET. After the first
        // save, the stored set is used as it is.
        apiUrls = AppEnvironment.getPreferences().getStringSet("DEV_MODE_API_SET", defaultApiUrls);
        apiUrls = new TreeSet<>(apiUrls); // set should be recreated before it is modified

        RecyclerView recyclerView = findViewById(R.id.rcAPI);
        apiAdapter = new DevModeAdapter(this, apiUrls);
        // Highlights the URL that DeveloperMode currently reports.
        apiAdapter.setSelectedItem(DeveloperMode.getInstance().getApiUrl());
        apiAdapter.setListener(new DevModeAdapter.ItemListener() {
            @Override
            public void onItemSelected(String url)
            {
                DeveloperMode.getInstance().setApiUrl(url);
                apiAdapter.setSelectedItem(url);
                hasChanges = true;
            }

            @Override
            public void onItemLongPressed(String url, int position)
            {
                // Built-in entries are ignored, so only URLs the user added can be removed.
                if(defaultApiUrls.contains(url))
                    return;

                // The adapter, the set and preferences are all updated, so the deletion also holds
                // after a restart.
                apiAdapter.removeItem(url, position);
                apiAdapter.notifyDataSetChanged();
                apiUrls.remove(url);
                // The key is removed and rewritten in one edit, and apply() saves asynchronously.
                AppEnvironment.getPreferences().edit().remove("DEV_MODE_API_SET").putStringSet("DEV_MODE_API_SET", apiUrls).apply();
            }
        });
        recyclerView.setAdapter(apiAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        defaultPluginUrls = new TreeSet<>();
        defaultPluginUrls.add(MallcommApplication.getStringResource(R.string.url_uk_plugins));
        defaultPluginUrls.add("https://dev-plugins.service-one.example");
        defaultPluginUrls.add("https://plugins-staging.service-one.example");

        // Uses the same scheme as the API list, under its own key.
        pluginUrls = AppEnvironment.getPreferences().getStringSet("DEV_MODE_PLUGIN_SET", defaultPluginUrls);
        pluginUrls = new TreeSet<>(pluginUrls); // set should be recreated before it is modified

        RecyclerView pluginRecyclerView = findViewById(R.id.rcPlugins);
        pluginAdapter = new DevModeAdapter(this, pluginUrls);
        pluginAdapter.setSelectedItem(DeveloperMode.getInstance().getPluginsUrl());
        pluginAdapter.setListener(new DevModeAdapter.ItemListener() {
            @Override
            public void onItemSelected(String url)
            {
                DeveloperMode.getInstance().setPluginsUrl(url);
                // Unlike the API handler, this does not set hasChanges, so back navigation stays
                // normal after choosing a plugin URL.
                pluginAdapter.setSelectedItem(url);
            }

            @Override
            public void onItemLongPressed(String url, int position)
            {
                if(defaultPluginUrls.contains(url))
                    return;

                pluginAdapter.removeItem(url, position);
                pluginAdapter.notifyDataSetChanged();
                pluginUrls.remove(url);
                AppEnvironment.getPreferences().edit().remove("DEV_MODE_PLUGIN_SET").putStringSet("DEV_MODE_PLUGIN_SET", pluginUrls).apply();
            }
        });
        pluginRecyclerView.setAdapter(pluginAdapter);
        pluginRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }
    /**
     * Handles only the two add buttons and ignores other ids. v must not be null, since getId() is
     * called on it.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.apiAddButton:
            {
                showAddUrlDialog(R.layout.dev_mode_change_api);
                break;
            }
            case R.id.pluginAddButton:
            {
                showAddUrlDialog(R.layout.dev_mode_change_plugin);
                break;
            }
        }
    }
    /**
     * The layout also picks the target: the API layout adds an API URL, and any other layout adds
     * a plugin URL.
     */
    public void showAddUrlDialog(int layoutId)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dev_mode_update_api_and_plugins);

        LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = factory.inflate(layoutId, null);
        alert.setView(dialogView);

        // An empty listener here makes the dialog create the positive button. Its real handler is
        // attached after show().
        alert.setPositiveButton(R.string.dev_mode_add_new, (dialog, whichButton) -> {
            // override the functionality
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) ->
        {
            dialog.cancel();
            dialog.dismiss();
        });

        // getButton only returns the button once the dialog has been shown, so the dialog is
        // created and shown before the button is rebound.
        final AlertDialog dialog = alert.create();
        dialog.show();

        Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's click listener skips AlertDialog's automatic dismiss, so the
        // dialog is closed explicitly at the end of this handler.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The text is used exactly as typed, with no trimming.
                String url = ((EditText)dialogView.findViewById(R.id.editTextDev)).getText().toString();

                if (layoutId == R.layout.dev_mode_change_api)
                    addApi(url);
                else
                    addPlugin(url);

                dialog.cancel();
                dialog.dismiss();
            }
        });
    }
    public void addApi(String url)
    {
        // If DeveloperMode does not accept the input as a URL, it is treated as a name and put in
        // place of every "$" in the url_api_template string.
        if(!DeveloperMode.isValidUrl(url))
        {
            url = MallcommApplication.getStringResource(R.string.url_api_template).replace("$", url);
        }

        apiAdapter.addItem(url);
        apiUrls.add(url);
        // The whole set is saved again, and apply() writes it asynchronously.
        AppEnvironment.getPreferences().edit().putStringSet("DEV_MODE_API_SET", apiUrls).apply();
    }
    public void addPlugin(String url)
    {
        if(!DeveloperMode.isValidUrl(url))
        {
            url = "https://" + url + ".service-one.example";
        }

        pluginAdapter.addItem(url);
        pluginUrls.add(url);
        AppEnvironment.getPreferences().edit().putStringSet("DEV_MODE_PLUGIN_SET", pluginUrls).apply();
    }
}
