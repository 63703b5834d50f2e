/*
 * Searches centres by a typed term and lets the user open registration for a result. A tap on the
 * button hides the keyboard and runs SearchTask on the thread pool with the trimmed term. The task
 * fetches centres/search in the background and, on success, refills two lists in step: the adapter
 * holds the names and centreIds holds the ids. A tap on a list row looks up the id at the same
 * position and passes it to RegisterActivity as the "centreid" extra.
 */
package com.fenvaza.mallcomm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a centre by name (centres/search?search_term → results [{centreid, name}]) and opens
 * registration for the one picked.
 */
public class SearchCentreActivity extends BaseActivity {
    private EditText searchField;
    private TextView emptyView;
    private ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter: row i of the list is the centre whose id is at index i, so
     * both lists must always be cleared and filled together.
     */
    private final List<Integer> centreIds = new ArrayList<>();

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SearchCentreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_centre);
        ThemeHelper.setupLogo(this, true);
        setTitle(R.string.title_activity_search_centre);

        searchField = findViewById(R.id.search_centre_text);
        emptyView = findViewById(R.id.search_centre_empty);
        ListView list = findViewById(R.id.search_centre_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The position indexes centreIds directly, which relies on onResult keeping both lists
        // aligned.
        list.setOnItemClickListener((parent, view, position, id) -> openRegistration(centreIds.get(position)));
        findViewById(R.id.search_centre_button).setOnClickListener(v -> search());
    }

    private void search() {
        AppHelper.hideKeyboard(this);
        // THREAD_POOL_EXECUTOR lets a search run even while another AsyncTask is busy, so two
        // quick taps can run two searches, and the last one to finish fills the list.
        new SearchTask(searchField.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openRegistration(int centreId) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("centreid", centreId);
        startActivity(intent);
    }

    private class SearchTask extends ProgressTask {
        private final String term;

        SearchTask(String term) {
            this.term = term;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return JsonHelper.fetchResult(new AppHelper().buildApiUrl("centres/search", "search_term=" + term), true);
        }

        @Override
        protected void onResult(ApiResult result) {
            // On failure the dialog is shown and the list keeps the results of the previous
            // search.
            if (!result.isSuccess()) {
                result.showDialog(SearchCentreActivity.this);
                return;
            }
            adapter.clear();
            centreIds.clear();
            JSONArray centres = result.getResultsArray();
            // A missing results array leaves both lists empty, so the screen shows the none-found
            // text.
            for (int i = 0; centres != null && i < centres.length(); i++) {
                JSONObject centre = JsonHelper.getJsonObjectAt(centres, i);
                // Entries that are not objects are skipped in both lists at once, so ids and names
                // stay aligned; for example, [obj, 5, obj] gives two rows.
                if (centre != null) {
                    centreIds.add(JsonHelper.getInt(centre, "centreid"));
                    adapter.add(JsonHelper.getStringOr(centre, "name", ""));
                }
            }
            adapter.notifyDataSetChanged();
            // The hint switches to the pick prompt only when at least one centre was added.
            emptyView.setText(centreIds.isEmpty() ? R.string.search_centre_none_found : R.string.search_centre_pick);
        }
    }
}
