/*
 * Base list screen that shows stream items in a ListView, filters them through a SearchView, and
 * opens a tapped item in a swiping item activity. Subclasses supply the layout, the source items
 * and flags for category arguments, analytics and stars. onCreateView builds or reuses the adapter
 * and wires search and clicks. populateItems posts each built StreamItem to the EventBus instead
 * of adding it to the adapter. The fragment registers on the bus in onCreate and unregisters in
 * onDestroy, and onEvent applies ItemStateUpdater events to both filtered groups. A shared
 * empty-text TextView is found or created on the activity and is detached again on destroy or
 * detach.
 */
package com.fenvaza.mallcomm.feed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.AlertHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.ItemActivity.ItemStateUpdater;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.SearchSuggestionAdapter;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.search.SearchFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ItemListFragment extends MallcommFragment {
    /**
     * Replaced by a new adapter in every onCreateView except for SearchFragment, which keeps its
     * existing adapter, filter constraint and results when the view is recreated.
     */
    protected ItemAdapter adapter;

    protected ListView listView;
    private TextView emptyView;
    protected SearchView searchView;
    /**
     * Stored lowercased with Locale.UK by setFilterText, or null when cleared.
     */
    protected String filterText;

    /**
     * Resolved from the "category_id" argument in getScreenName, which swaps in a placeholder with
     * id -1 when nothing is found.
     */
    protected Category category = null;
    /**
     * Makes onAttach send category analytics at most once per fragment instance.
     */
    private boolean categoryLoaded = false;
    /**
     * localId and roleId come from the "UserPrefs" preferences (default 0) and profileId from
     * AppHelper in onCreate; all three feed StreamItem construction and refreshState.
     */
    public int localId;
    public int roleId;
    public int profileId;
    /**
     * Set through setTask and cleared through clearTask; cancelLoading cancels it if present.
     */
    FeedLoadTask task;

    /**
     * Only rows of view type 1 react. The tapped item is marked read, and a state update is posted
     * only when markRead reports a change. The item is then opened together with the rest of its
     * group, "new" or "earlier". Errors from startItemActivity are only printed.
     */
    private void setupItemClickListener(final Context context) {
        Logger.debug("WithItemsFragment", "I get listView");
        if (listView != null) {
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                // view type 1 rows hold a StreamItem
                if (adapter != null && adapter.getItemViewType(position) == 1) {
                    StreamItem item = (StreamItem) getItemAt(position);
                    if (item != null) {
                        if (item.markRead(context, true)) {
                            EventBus.getDefault().post(new ItemStateUpdater().markAsRead(item));
                        }
                        String categoryName = category == null ? "" : category.name;
                        String title;
                        ArrayList<StreamItem> items;
                        int itemPosition;

                        // The list position is converted to an index inside the chosen group's
                        // list, since the item activity receives only that group.
                        if (adapter.isNewPosition(position)) {
                            items = adapter.getFilteredNew();
                            itemPosition = adapter.getPositionInNew(position);
                            title = getString(R.string.list_group_title_new);
                        } else {
                            items = adapter.getFilteredEarlier();
                            itemPosition = adapter.toEarlierPosition(position);
                            title = getString(R.string.list_group_title_earlier);
                        }

                        // With no new items there are no group headings to tell apart, so the
                        // category name (empty if there is no category) is used instead.
                        if (adapter.getFilteredNew().isEmpty()) {
                            title = categoryName;
                        }

                        // These screens always title the item activity with the category name,
                        // whichever group was tapped.
                        if (this instanceof SearchFragment
                                || this instanceof FavouritesFragment
                                || this instanceof NotificationsFragment) {
                            title = categoryName;
                        }

                        try {
                            SwipingItemActivity.startItemActivity(context, itemPosition, items, title, showsStars(), sendsAnalytics());
                        } catch (SwipingItemActivity.NoItemsException e) {
                            e.printStackTrace();
                        } catch (SwipingItemActivity.WrongPositionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called for its side effect: it resolves category from the arguments and guarantees category
     * is non-null afterwards. It always returns an empty string.
     */
    @Override
    public String getScreenName() {
        if (usesCategoryArgs()) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("category_id")) {

                int categoryId = arguments.getInt("category_id");
                // Fetches again only when there is no category yet or the argument names a
                // different id.
                if (category == null || category.id != categoryId) {
                    category = CategoryManager.getInstance().getCategory(categoryId);
                }
            }
        }

        if (this.category == null) {
            this.category = new Category();
            this.category.id = -1;
        }

        return "";
    }

    @Override
    public void onStart() {
        Logger.debug("WithItemsFragment", "onStart: " + getScreenName());
        super.onStart();
    }

    protected int getItemCount() {
        if (adapter != null) {
            return adapter.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public void onStop() {
        Logger.debug("WithItemsFragment", "onStop: " + getScreenName());
        // Blanks the empty-view text so a stale message is not left on screen.
        showEmptyText("");
        super.onStop();
    }

    @Override
    public String getSubtitle()
    {
        String title = super.getSubtitle();
        if (title == null)
        {
            title = category == null ? "" : category.name;
        }
        return title;
    }

    /**
     * Stops any load in progress and closes the suggestion popup, and always returns false.
     */
    @Override
    public boolean isHeaderHidden() {
        cancelLoading();
        if (adapter.isSuggestionShowing()) {
            adapter.dismissSuggestions();
        }
        return false;
    }

    @Override
    public void startRefreshing() {
        if (swipeLayout != null) swipeLayout.showRefreshing();
        // The empty message toggles between "loading" here and "no items found" in stopRefreshing,
        // and only while the adapter holds nothing.
        if (adapter != null && adapter.isEmpty()) {
            showEmptyMessage(R.string.loading);
        }
    }

    @Override
    public void stopRefreshing() {
        if (swipeLayout != null) swipeLayout.hideRefreshing();
        if (adapter != null && adapter.isEmpty()) {
            showEmptyMessage(R.string.no_items_found);
        }
    }

    public void logDebug(String message) {
        log("WithItemsFragment", message);
    }

    public void log(String screen, String message) {
        Logger.debug(screen, message);
    }

    public void addItem(StreamItem item) {
        if (adapter != null) adapter.addNew(item);
    }

    /**
     * stopRefreshing runs even when there is no task, so the spinner and empty message are reset
     * either way.
     */
    public void cancelLoading() {
        Logger.debug("Refreshing", "cancelTask:" + (task != null));
        if (task != null) {
            task.cancelLoad();
        }
        stopRefreshing();
    }

    abstract protected int getLayoutId();

    /**
     * Empties the adapter and redraws, so the list shows nothing until new items are added.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("WithItemsFragment", "onAttach: " + getSubtitle());
        // The id -1 placeholder from getScreenName is excluded, so analytics go only to real
        // categories.
        if (category != null && !categoryLoaded && category.id > -1) {
            AnalyticsRequests.sendCategoryAnalytics(getContext(), category.getTypeDescriptor(), category.id);
            categoryLoaded = true;
        }
    }

    /**
     * A null text filters with "", which clears the filter. Any exception from the filter is
     * printed and swallowed.
     */
    public void filterItems(String text) {
        try {
            if (text != null) {
                if (adapter != null) {
                    adapter.getFilter().filter(text);
                }
            } else {
                if (adapter != null) {
                    adapter.getFilter().filter("");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getFilterText() {
        return filterText;
    }

    abstract protected boolean usesCategoryArgs();

    abstract protected boolean sendsAnalytics();

    abstract protected boolean showsStars();

    protected Object getItemAt(int position) {
        if (adapter != null) {
            return adapter.getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WithItemsFragment", "onCreate: " + getSubtitle());
        // Pairs with the unregister in onDestroy; onEvent receives nothing before this point.
        EventBus.getDefault().register(this);
        SharedPreferences prefs = MallcommApplication.getAppContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        localId = prefs.getInt("localid", 0);
        roleId = prefs.getInt("roleid", 0);
        profileId = AppHelper.getProfileId();
        Logger.debug("PROFILE_ID", "withItemsFragment: " + String.valueOf(profileId));
    }


    /**
     * The layout must provide R.id.feedList and R.id.searchView, because adapter and searchView
     * are used below without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);

        boolean didCreate = false;

        listView = root.findViewById(R.id.feedList);

        if (listView != null) {
            listView.setDivider(null);
            setupItemClickListener(getContext());

            // didCreate records whether a fresh adapter was made, which decides below whether
            // populateItems runs.
            if (!(this instanceof SearchFragment)) {
                adapter = null;
            }

            if (adapter == null) {
                logDebug("New adapter");
                adapter = new ItemAdapter(this, new ArrayList<StreamItem>(), new ArrayList<StreamItem>());
                didCreate = true;
            }
            listView.setAdapter(adapter);
        }

        searchView = root.findViewById(R.id.searchView);
        searchView.setOnClickListener(v -> searchView.onActionViewExpanded());

        Logger.debug("SEARCH", String.valueOf(searchView != null));
        setupSearch();
        setupSwipeRefresh(root);

        // NotificationsFragment fills its own list, so the default population and empty message are
        // skipped.
        if (!(this instanceof NotificationsFragment)) {
            // A fresh adapter is populated from getItems. A reused one is only checked for
            // emptiness so it can show the no-items message.
            if (didCreate) {
                if (!populateItems()) {
                    showEmptyMessage(R.string.no_items_found);
                }
            } else{
                if (adapter != null && adapter.isEmpty()) {
                    showEmptyMessage(R.string.no_items_found);
                }
            }
        }

        AlertHelper.showAlert(getActivity(), category);

        adapter.setAnchorView(searchView);
        // Picking a suggestion submits it as the query, which runs onQueryTextSubmit to filter and
        // hide the keyboard, and then closes the popup.
        adapter.setOnSuggestionClickListener(new SearchSuggestionAdapter.OnSuggestionClickListener() {
            @Override
            public void onSuggestionClick(String text) {
                searchView.setQuery(text, true);
                if (adapter.isSuggestionShowing())
                    adapter.dismissSuggestions();
            }
        });

        return root;
    }

    /**
     * Clearing focus first lets the SearchView give up input before the soft keyboard is hidden
     * through its window token.
     */
    public void hideKeyboard() {
        searchView.clearFocus();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null)
                imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    0);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("WithItemsFragment", "onDestroy: " + getSubtitle());
        EventBus.getDefault().unregister(this);
        clearEmptyView();
        super.onDestroy();
    }

    public boolean isRefreshing() {
        return swipeLayout != null && swipeLayout.isRefreshing();
    }

    @Override
    public void onDetach() {
        Logger.debug("WithItemsFragment", "onDetach: " + getSubtitle());
        clearEmptyView();
        super.onDetach();
    }

    public abstract ArrayList<DBStream> getItems();

    /**
     * Each DBStream becomes a StreamItem whose state is refreshed and then posted to the bus
     * rather than added directly. The method returns true only if getItems returned at least one
     * entry: 3 items give 3 posts and true, 0 items give false, and onCreateView then shows
     * no_items_found.
     */
    public boolean populateItems() {
        final Context context = getContext();
        ArrayList<DBStream> items = getItems();

        Logger.debug("WithItemsFragment", "Number of items: " + items.size());

        boolean result = false;
        if (items.size() > 0) {
            for (DBStream item : items) {
                StreamItem streamItem = new StreamItem(item, true, profileId, getScreenName(), false);
                // category is non-null here because getScreenName was already evaluated in the
                // StreamItem constructor call on the line above.
                streamItem.refreshState(context, showsItemAge(), category.id, localId, roleId, this instanceof FavouritesFragment);
                EventBus.getDefault().post(streamItem);
            }
            result = true;
        }
        logDebug("result: " + result);
        return result;
    }

    /**
     * Runs on the main thread, so adapter changes are safe to make here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ItemStateUpdater event) {
        logDebug("onEvent: refreshItems");
        if (adapter != null) {
            boolean didChange = event.applyStates(adapter.getFilteredNew());
            // The ternary makes applyStates run on the earlier group even when the new group
            // already changed. The adapter is notified once if either group changed.
            didChange = event.applyStates(adapter.getFilteredEarlier()) ? true : didChange;

            if (didChange) {
                logDebug("onEvent: refreshItems -- notify data set changed");
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores its argument and clears whatever task is stored.
     */
    public void clearTask(FeedLoadTask feedLoadTask) {
        task = null;
    }

    public void setTask(FeedLoadTask feedLoadTask) {
        task = feedLoadTask;
    }

    /**
     * Hides the view, removes it from its parent and drops the reference, so the next
     * showEmptyText looks it up or creates it again. The reference is dropped only when a parent
     * was found.
     */
    public void clearEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);

            ViewGroup parent = emptyView.getParent() instanceof ViewGroup
                ? (ViewGroup) emptyView.getParent() : null;

            if (parent != null) {
                parent.removeView(emptyView);
                emptyView = null;
            }

            if (listView != null) {
                listView.setEmptyView(null);
            }
        }
    }

    /**
     * getStringResource can throw IllegalStateException before the fragment is attached; the
     * message is then skipped and a warning logged.
     */
    public void showEmptyMessage(int stringId) {
        try {
            String text = MallcommApplication.getStringResource(stringId);
            showEmptyText(text);
        } catch (IllegalStateException e) {
            Logger.warning("WithItemsFragment", "I can't get String, beacuse fragment was not attached yet.");
        }

    }

    @Override
    public void onPause() {
        if (adapter.isSuggestionShowing()) {
            adapter.dismissSuggestions();
        }
        super.onPause();
    }

    /**
     * Setup runs only while no empty view is cached. It reuses an existing empty_text_view in the
     * activity, or creates a centred, themed one laid out like the list. Text and visibility are
     * set on every call. If there is no activity and no cached view, nothing is shown.
     */
    public void showEmptyText(String text) {
        if (emptyView == null) {
            Activity activity = getActivity();
            if (activity != null) {
                emptyView = activity.findViewById(R.id.empty_text_view);
                if (emptyView == null) {
                    emptyView = new TextView(getContext());
                    emptyView.setGravity(Gravity.CENTER);
                    emptyView.setId(R.id.empty_text_view);
                    ThemeHelper.applyFont(emptyView);
                    getActivity().addContentView(emptyView, listView.getLayoutParams());
                }

                if (this instanceof SearchFragment) {
                    emptyView.setTextColor(MallcommApplication.getColorResource(R.color.buttonIconColor));
                } else {
                    emptyView.setTextColor(Color.BLACK);
                }

                if (listView != null) {
                    listView.setEmptyView(emptyView);
                }

            }
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(text);
        }
    }

    public void setFilterText(String text) {
        // Compares references, so a new string with equal content is lowercased and stored again.
        if (filterText != text) {
            if (text != null) {
                filterText = text.toLowerCase(Locale.UK);
            } else {
                filterText = null;
            }
        }
    }

    public void setupSearch() {
        if (adapter != null && searchView != null) {
            // A constraint still in the adapter (a reused SearchFragment adapter) means a search
            // is active, so the field is expanded to show it, without the keyboard.
            if (adapter.getConstraint() != null && adapter.getConstraint().length() > 0) {
                searchView.setIconified(false);
                hideKeyboard();
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterItems(query);
                        hideKeyboard();
                        return false;
                    }

                    // Typing shows suggestions for non-empty text, or closes them when the text is
                    // cleared, and filters the list live. Returning false keeps the SearchView's
                    // default handling.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText != null && !newText.isEmpty()) {
                            adapter.showSuggestions(newText);
                        } else if (adapter.isSuggestionShowing()) {
                            adapter.dismissSuggestions();
                        }
                        filterItems(newText);
                        return false;
                    }
                });

            // Closing the search clears the filter so the full list returns.
            searchView.setOnCloseListener(() -> {
                if (adapter != null) {
                    adapter.getFilter().filter("");
                }
                return false;
            });
        }
    }

    protected Boolean showsItemAge() {
        // Items show no age when there is no category.
        return category != null ? category.isShowItemAge() : Boolean.FALSE;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
