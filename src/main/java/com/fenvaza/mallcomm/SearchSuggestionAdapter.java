package com.fenvaza.mallcomm;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * suggestions is the full word pool, and items is the filtered subset currently shown in the popup
 * list.
 */
public class SearchSuggestionAdapter extends RecyclerView.Adapter<SearchSuggestionAdapter.SuggestionViewHolder> {
	private OnSuggestionClickListener suggestionListener;
	private PopupWindow popupWindow;
	private RecyclerView recyclerView;
	private ArrayList<String> items;
	private View anchorView;
	private LayoutInflater inflater;
	/**
	 * A LinkedHashSet drops duplicate words and keeps first-insertion order, which is the order
	 * items are listed in.
	 */
	private LinkedHashSet<String> suggestions = new LinkedHashSet<>();

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * The pool is emptied too, so nothing matches until addSuggestions is called again.
	 */
	public void clearSuggestions() {
		items.clear();
		suggestions.clear();
	}

	/**
	 * Interface for handling suggestion item clicks.
	 */
	public interface OnSuggestionClickListener {

		/**
		 * Called when a suggestion is clicked.
		 *
		 * @param suggestion Clicked suggestion
		 */
		void onSuggestionClick(String suggestion);
	}

	/**
	 * Constructs a new SearchSuggestionAdapter.
	 *
	 * @param context Context used to inflate the popup layout
	 */
	public SearchSuggestionAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<>();
	}

	/**
	 * Returns the suggestion at the specified position.
	 *
	 * @param position The position of the suggestion to return
	 * @return The suggestion string at the specified position
	 */
	public String getSuggestion(int position) {
		return items.get(position);
	}

	/**
	 * Dismisses the suggestion popup window if it is currently showing.
	 */
	public void dismissPopup() {
		// This requires showSuggestions to have created the popup first. isPopupShowing is the
		// null-tolerant check.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Checks if the suggestion popup window is currently showing.
	 *
	 * @return True if the suggestion popup window is showing, false otherwise
	 */
	public boolean isPopupShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	@Override
	public void onBindViewHolder(final SuggestionViewHolder holder, final int position) {
		// A listener must be set before any suggestion is tapped.
		holder.bindText(items.get(position));
		holder.suggestionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suggestionListener.onSuggestionClick(getSuggestion(position));
			}
		});
	}

	@Override
	public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View suggestionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_text_view, parent, false);
		return new SuggestionViewHolder(suggestionView);
	}


	/**
	 * Shows search suggestions in a popup window.
	 *
	 * @param query The search query to show suggestions for
	 */
	public void showSuggestions(String query) {
		// The popup and its RecyclerView are built on the first call only. anchorView must be set
		// beforehand.
		if (popupWindow == null) {
			ViewGroup recyclerViewContainer = (ViewGroup) inflater.inflate(
					R.layout.search_recycler_view, null);
			recyclerView = recyclerViewContainer.findViewById(R.id.custom_recycler_view);
			recyclerView.setLayoutManager(new LinearLayoutManager(MallcommApplication.getAppContext()));

			popupWindow = new PopupWindow(anchorView);

			double width = MallcommApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
			// The popup is two thirds of the screen width. For example, 1080 px gives 720 px.
			double popupWidth = width / 1.5;

			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadius(20f);
			gd.setStroke(2, MallcommApplication.getColorResource(R.color.colorBlack));
			gd.setColor(MallcommApplication.getAppContext().getResources().getColor(R.color.colorWhite));
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth((int) (popupWidth));
			popupWindow.setBackgroundDrawable(gd);

			popupWindow.setContentView(recyclerViewContainer);
			recyclerView.setAdapter(this);
		}

		// items is rebuilt from the pool on every call. The prefix test is case-sensitive, and the
		// pool is lowercase, so a query containing capitals matches nothing. An empty query
		// matches every word.
		items.clear();

		for (String key : suggestions) {
			if (key.startsWith(query)) {
				items.add(key);
			}
		}

		notifyDataSetChanged();

		popupWindow.showAsDropDown(anchorView, 0, 0);
		popupWindow.showAsDropDown(anchorView);
	}


	/**
	 * Sets the listener for suggestion clicks.
	 *
	 * @param listener The listener to set
	 */
	public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
		this.suggestionListener = listener;
	}

	/**
	 * Sets the view to anchor the suggestion popup window to.
	 *
	 * @param anchorView The view to anchor the popup window to
	 */
	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}

	/**
	 * A view holder for suggestion items.
	 */
	public class SuggestionViewHolder extends RecyclerView.ViewHolder {
		private TextView suggestionText;

		/**
		 * Constructs a new SuggestionViewHolder from the given item view.
		 *
		 * @param itemView The item view to bind to
		 */
		public SuggestionViewHolder(View itemView) {
			super(itemView);
			suggestionText = itemView.findViewById(R.id.search_text);
		}

		/**
		 * Binds the given text to the suggestion item view.
		 *
		 * @param text The text to bind
		 */
		public void bindText(String text) {
			suggestionText.setText(text);
		}
	}

	/**
	 * Adds new suggestions to the list of available suggestions.
	 *
	 * @param text The text to split into words
	 */
	public void addSuggestions(String text) {
		// A field the item lacks (an RSS item has no tags) adds no words.
		if (text == null) return;
		// Splits on runs of non-word characters. For example, "Hello, World!" gives "hello" and
		// "world".
		String[] words = text.toLowerCase().split("\\W+");
		// Sorting affects only the order this batch enters the pool. Words already present keep
		// their place.
		Arrays.sort(words, (a, b) -> a.compareTo(b));
		for (String word : words) {
			// \W keeps digits and underscores inside words, so they are stripped here. For
			// example, "mall_2go" becomes "mallgo". A word left empty, such as "2024", is skipped.
			String letters = word.replaceAll("[^a-zA-Z ]", "");
			if (!letters.isEmpty() && !suggestions.contains(letters)) {
				suggestions.add(letters);
			}
		}
		// items is not changed here. The shown list reflects new words only on the next
		// showSuggestions.
		notifyDataSetChanged();
	}
}
