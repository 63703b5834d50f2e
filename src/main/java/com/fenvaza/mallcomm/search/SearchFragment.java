/*
 * Runs app search with two result sets: a horizontal row of category buttons, filled locally by
 * SearchButtonAdapter, and the inherited item list, filled from a remote content search. As the
 * query text changes, fewer than two characters closes the search. Two characters starts a remote
 * search. Longer text either filters the current items, when it extends the last remote query, or
 * starts a new remote search. The searching, waitingForFiltering and filterQuery fields let a
 * filter typed during a remote search be held back until addResults has added the new items.
 */
package com.fenvaza.mallcomm.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.ContentItem;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.feed.ItemListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends ItemListFragment {

    private RecyclerView resultsRecyclerView;
    /**
     * The remote search still in flight. It is cancelled before a new search starts and on close,
     * so an older response cannot add items after a newer query.
     */
    private com.fenvaza.mallcomm.result.ResultTask pendingRequest;
    /**
     * True from startSearch until its result is handled. While it is set, filterResults defers
     * instead of filtering the item list.
     */
    private boolean searching = false;
    /**
     * Set when a filter arrives during a remote search; addResults then applies filterQuery and
     * clears this flag.
     */
    private boolean waitingForFiltering = false;
    /**
     * Text of the last remote search. It is used for the prefix test in onQueryTextChange and
     * rerun by onLongRefresh.
     */
    private String lastQuery;
    private String filterQuery;
    private boolean searchEnabled = false;

    private SearchButtonAdapter resultsAdapter;

    /**
     * Static, so it is shared by all instances. The category load in onCreate is requested only
     * until a callback finds category 0 present.
     */
    private static boolean feedLoaded;
    
    public static SearchFragment newInstance(String subtitle) {
        SearchFragment fragment = new SearchFragment();
        fragment.setSubtitle(subtitle);
        return fragment;
    }
    


    /**
     * Besides returning the search API path, each call overwrites the inherited category's name,
     * id (-1), showItemAge and type. addResults calls this once per item.
     */
    @Override
    public String getScreenName() {
        super.getScreenName();
        category.name = MallcommApplication.getStringResource(R.string.search_results);
        category.id = -1;
        category.showItemAge = false;
        category.type = SegueType.app_search.toString();

        return ApiPath.SEARCH.getPath();
    }

    /**
     * Shows the empty message only when both the button row and the item list are null or empty.
     * For example, three buttons and no items still clears the empty view.
     */
    public void showResultsOrEmpty() {

        //we either check both searches(button + item) if both are null or empty, or we check them individually

        if(resultsAdapter==null||resultsAdapter.isEmpty()) {
            if(adapter==null||adapter.isEmpty()) {
                Logger.debug("SEARCH","no items");
                showEmptyMessage(R.string.no_items_found);
                return;
            }

        }


        clearEmptyView();
    }

    public void clearResults() {
        if(resultsAdapter!=null) {

            resultsAdapter.clear();
            updateResultsVisibility();
        }
    }

    /**
     * Stops the refresh indicator only when a request was pending. Resetting lastQuery means the
     * next two-character text starts a fresh search rather than counting as a refinement. The
     * empty message is shown whatever the button or item state.
     */
    public void closeSearch() {

        Logger.debug("SEARCH","CLOSE SEARCH");

        if(pendingRequest!=null) {
            Logger.debug("SEARCH", "cancel the getFeed in onClose()");
            pendingRequest.cancel(true);
            pendingRequest = null;
            stopRefreshing();
        }

        lastQuery = null;
        filterQuery = null;

        refreshAdapter();
        clearResults();
        showEmptyMessage(R.string.no_items_found);

    }


    /**
     * Stores the query even when deferring, so the deferred filter uses the latest text rather
     * than the text typed first.
     */
    public void filterResults(String query) {
        filterQuery = query;
        if(!searching) {
            Logger.debug("SEARCH","try to filter");
            if(adapter!=null) {
                Logger.debug("SEARCH","filtering");
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
        } else {
            Logger.debug("SEARCH","set waitingForFiltering to true");
            waitingForFiltering = true;
        }
    }

    /**
     * A null or empty query, as from onLongRefresh before any search, only stops the refresh
     * indicator.
     */
    public void startSearch(String query) {
        if(query!=null&&query.length()>0) {

            searching = true;
            startRefreshing();
            if (adapter != null) {
                adapter.clearItems();
            }

            // Recorded before the request is sent, so a refinement typed while it is in flight is
            // already compared against this query.
            lastQuery = query;

            //cancel pending search request
            if(pendingRequest!=null) {
                pendingRequest.cancel(true);
                pendingRequest = null;
            }

            //start search
           com.fenvaza.mallcomm.result.ResultTask resultTask = com.fenvaza.mallcomm.api.ApiCalls.ContentApi.searchContent(query);

            resultTask.startWith(new ResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    // On success, addResults resets searching and the refresh indicator itself.
                    // Either branch then checks emptiness again through showResultsOrEmpty.
                    JSONArray results = result.getResultsArray();
                    // On failure or a missing array, a deferred filter is dropped and no items are
                    // added; lastQuery stays for pull-to-refresh to run again.
                    if (!result.isSuccess()||results==null) {

                        searching = false;
                        stopRefreshing();
                        refreshAdapter();
                        waitingForFiltering = false;

                    } else {
                        addResults(results);
                    }

                    showResultsOrEmpty();
                    pendingRequest = null;

                }
            });

            // Kept so the next search or closeSearch can cancel it.
            pendingRequest = resultTask;

        } else {
            stopRefreshing();
        }
    }

    /**
     * Width in pixels of the default display, used only to size the buttons. It needs an attached
     * context, because getContext() is dereferenced.
     */
    public int getScreenWidth() {

        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);

        return size.x;


    }

    /**
     * The adapter's constraint is set to the query that produced these items, and a null array is
     * treated as empty. Each element becomes a StreamItem built from a DBStream and a StreamScl
     * carrying the inherited profileId, localId and roleId. An element that throws while parsing,
     * or that parses to null, is skipped and the loop continues with the next one.
     */
    public void addResults(JSONArray itemsArray) {
        if(adapter!=null) {
            adapter.setConstraint(lastQuery);

        }

        if(itemsArray == null) {
            itemsArray = new JSONArray();
        }

        refreshAdapter();

        Logger.debug("SEARCH", "result size: " + itemsArray.length());

        for (int i = 0; i < itemsArray.length(); i++) {
            try {
                ContentItem item = ContentItem.fromJson(itemsArray.getJSONObject(i));
                if(item!=null) {

                    // Passes the search API path returned by getScreenName(), which also rewrites
                    // the category fields on each call.
                    StreamItem streamItem = new StreamItem(new DBStream(item),true,profileId,getScreenName(),true);
                    streamItem.setStreamScl(new StreamScl(item,localId,roleId));
                    streamItem.refreshAge();
                    addItem(streamItem);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Logger.debug("SEARCH","waitingForFiltering: "+waitingForFiltering);

        // Applies a filter deferred during the search to the full new result set, then clears the
        // flag so later results are not filtered again.
        if(waitingForFiltering) {
            Logger.debug("SEARCH","lastQuery: "+filterQuery);
            if(adapter!=null) {
                adapter.getFilter().filter(filterQuery);
                adapter.notifyDataSetChanged();
            }
            waitingForFiltering = false;

        } else {
            adapter.notifyDataSetChanged();
        }

        showResultsOrEmpty();

        // Cleared only after the items and filter are in place, so a filter arriving earlier is
        // deferred rather than run on a partial list.
        searching = false;
        stopRefreshing();

    }

    /**
     * Returns a new empty list on every call; this screen's items come only from addResults.
     */
    @Override
    public ArrayList<DBStream> getItems() {
        return new ArrayList<>();
    }

    @Override
    public boolean sendsAnalytics() {
        return true;
    }

    @Override
    public boolean showsStars() {
        return false;
    }


    /**
     * Runs the local category search for the query and shows or hides the button row. It does
     * nothing before onCreateView has created the adapter.
     */
    public void updateResults(String query) {

        if(resultsAdapter!=null) {

            resultsAdapter.updateResults(query);

            updateResultsVisibility();

        }


    }

    /**
     * Uses GONE rather than INVISIBLE, so an empty button row takes up no space above the item
     * list.
     */
    public void updateResultsVisibility() {
        if(resultsAdapter!=null) {
            if(resultsRecyclerView!=null) {
                if(!resultsAdapter.isEmpty()) {

                    //we want to show our recyclerview
                    Logger.debug("SearchFragmeent","buttons list visible");
                    resultsRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    //we want to hide our recyclerview
                    Logger.debug("SearchFragmeent","buttons list invisible");
                    resultsRecyclerView.setVisibility(View.GONE);

                }

            }
        } else {
            //we want to hide our recyclerview
            Logger.debug("SearchFragmeent","buttons list invisible");
            resultsRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onQueryTextChange ignores text until this flag is set here.
        searchEnabled = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!feedLoaded) {
            CategoryManager.getInstance().createTask(new ResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    // feedLoaded stays false if category 0 is still missing, so the next onCreate
                    // asks for the categories again.
                    if(CategoryManager.getInstance().getCategory(0)!=null) {
                        feedLoaded=true;
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater,container,savedInstanceState);

        LinearLayoutManager buttonsLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);



        // Found in the root built by the superclass from getLayoutId's layout; a layout without
        // this id leaves the button row unset.
        resultsRecyclerView = root.findViewById(R.id.recyclerView);

        // The adapter is kept when the view is recreated, so button results survive. Button size
        // is therefore computed from the screen width only at first creation.
        if(resultsAdapter==null) {

            resultsAdapter = new SearchButtonAdapter(this,getScreenWidth());

        }

        if(resultsRecyclerView!=null) {
            resultsRecyclerView.setAdapter(resultsAdapter);
            resultsRecyclerView.setLayoutManager(buttonsLayoutManager);
        }

        updateResultsVisibility();

        return root;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }


    /**
     * Clears focus before hiding the soft keyboard. It assumes the inherited searchView is set.
     */
    @Override
    public void hideKeyboard(){
        searchView.clearFocus();
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean usesCategoryArgs() {
        return false;
    }

    /**
     * If the item adapter already holds a non-empty constraint from an earlier search, the
     * SearchView is expanded again without raising the keyboard. The adapter must be non-null
     * here.
     */
    @Override
    public void setupSearch() {
        if (searchView != null) {

            if (adapter.getConstraint() != null && adapter.getConstraint().length() > 0) {
                searchView.setIconified(false);
                hideKeyboard();
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    Logger.debug("SEARCH","onQueryTextSubmit");

                    // Unlike text changes, a submit always refreshes the buttons and starts a
                    // remote search, even when the text extends lastQuery.
                    updateResults(query);
                    startSearch(query);

                    hideKeyboard();

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    Logger.debug("SEARCH","onQueryTextChange");

                    // Text changes are ignored until onActivityCreated sets searchEnabled.
                    if (searchEnabled && newText!=null) {

                        // Worked cases: "c" closes the search; "ca" updates the buttons and starts
                        // a remote search; "cat" after "ca" extends lastQuery and only filters;
                        // "dog" then fails the prefix test and starts a new search. Text of length
                        // 0 or 1 never updates the buttons.
                        int length = newText.length();
                        if(length<2) {

                            closeSearch();

                        }

                        if(length>1) {
                            updateResults(newText);
                        }

                        if(length==2) {
                            startSearch(newText);

                        } else if (length>2) {
                            Logger.debug("SEARCH","newText: "+newText);
                            Logger.debug("SEARCH","lastQuery: "+lastQuery);
                            if(lastQuery!=null&&newText.startsWith(lastQuery)) {

                                filterResults(newText);

                            } else {

                                if (pendingRequest != null) {
                                    Logger.debug("SEARCH", "cancel the getFeed");
                                    pendingRequest.cancel(true);
                                    pendingRequest = null;
                                }

                                startSearch(newText);

                            }

                        }
                    }

                    return true;
                }
            });
            // Returning false lets the SearchView also run its default close handling after
            // closeSearch.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    Logger.debug("SEARCH","onClose()");
                    closeSearch();
                    return false;
                }
            });

        }
    }

    /**
     * Pull-to-refresh is enabled only in its long form, which reruns lastQuery through
     * onLongRefresh.
     */
    @Override
    public boolean canLongRefresh() {
        return true;
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    @Override
    public void onLongRefresh() {
        //do search
        startSearch(lastQuery);
    }

}
