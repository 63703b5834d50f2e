/*
 * Backs a list view of stream items split into a "new" and an "earlier" section, each kept as a
 * full list plus a filtered list that the view actually shows. Items arrive through addNew and
 * addEarlier, which reject stream ids already recorded in newIds or earlierIds, test the item
 * against the current constraint and tag filter, and feed its title, subtitle and tags into the
 * search suggestions. When both filtered lists are non-empty, the rows are a header, the new
 * items, a second header and then the earlier items; otherwise only the non-empty list is shown,
 * with no headers. getFilter replaces both filtered lists with the results of an ItemFilter run
 * over the full lists, and the position helpers turn view positions back into indexes within a
 * section.
 */
package com.fenvaza.mallcomm.feed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.SearchSuggestionAdapter;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("InflateParams")
public class ItemAdapter extends BaseAdapter{

	/**
	 * Holds every item added through addNew, whether or not it passes the filter; filteredNew is
	 * the subset currently displayed.
	 */
	private ArrayList<StreamItem> newItems;
	private ArrayList<StreamItem> filteredNew;

	private ArrayList<StreamItem> earlierItems;
	private ArrayList<StreamItem> filteredEarlier;

	private String constraint;
	private String tagFilter;
	/**
	 * Stream ids present in each section; they stop an id from appearing twice in a section, and
	 * addNew uses earlierIds to move an item out of earlier rather than show it twice.
	 */
	private final HashSet<Integer> newIds = new HashSet<Integer>();
	private final HashSet<Integer> earlierIds = new HashSet<Integer>();

	private String earlierTitle;
	private String newTitle;

	/**
	 * Supplies the header titles, the layout inflater, whether stars are shown and the tag filter
	 * text.
	 */
	private final ItemListFragment fragment;

	SearchSuggestionAdapter suggestions = new SearchSuggestionAdapter(MallcommApplication.getAppContext());

	public ArrayAdapter<String> searchAdapter;

	public ItemAdapter(ItemListFragment fragment, ArrayList<StreamItem> newItems, ArrayList<StreamItem> earlierItems)
	{
		log("CREATE!");

		this.fragment = fragment;
		earlierTitle = fragment.getString(R.string.list_group_title_earlier);
		newTitle = fragment.getString(R.string.list_group_title_new);

		this.earlierItems = earlierItems;
		this.filteredEarlier = new ArrayList<StreamItem>();
		// The filtered lists start as copies of the full lists, so everything is shown until a
		// filter is published; the full lists are kept by reference, so adds here also change the
		// caller's lists.
		this.filteredEarlier.addAll(earlierItems);
		this.newItems = newItems;
		this.filteredNew = new ArrayList<StreamItem>();
		this.filteredNew.addAll(newItems);
		searchAdapter =  new ArrayAdapter<String>(MallcommApplication.getAppContext(), R.layout.search_text_view);
		
	}

	/**
	 * An item whose id is already in either section is ignored, so an item that has moved to new
	 * cannot be put back into earlier through this method.
	 */
	public synchronized void addEarlier(StreamItem item){
		if(item != null && item.getStream() != null){

			if(this.earlierIds.contains(item.getStream().getId())){
				log("try to add to earlier; id is already in earlier part: " + item.getStream().getId());
				return;
			}

			if(this.newIds.contains(item.getStream().getId())){
				log("try to add to earlier; id is already in new part: " + item.getStream().getId());
				return;
			}

			log("lastConstraint: " + constraint);
			log("add to the earlier part; id = " + item.getStream().getId());

			this.earlierIds.add(item.getStream().getId());

			this.earlierItems.add(item);
			// The item always goes into the full list, so a later filter with another query can
			// still show it; it appears now only if it matches the constraint last set through
			// setConstraint and the tag filter last read in getFilter.
			if(ItemFilter.matches(item, constraint, tagFilter)){
				this.filteredEarlier.add(item);
			}
			indexItem(item);
			ItemAdapter.this.notifyDataSetChanged();

		}
	}

	public synchronized void addNew(StreamItem item){
		log("_____________________________________");

		if(item != null && item.getStream() != null){
			log("item title: " + item.getStream().getTitle());

			if(this.newIds.contains(item.getStream().getId())){
				log("try to add to new; id is already in new part: " + item.getStream().getId());
				return;
			}

			log("lastConstraint: " + constraint);
			log("filteredNewItems size: " + filteredNew.size());
			log("newItems size: " + newItems.size());

			log("add to new: " + item.getStream().getId());

			// Removing from earlier first moves an item that was earlier into the new section
			// instead of listing it in both.
			removeFromEarlier(item);

			log("add to newIds: " + item.getStream().getId());
			this.newItems.add(item);
			this.newIds.add(item.getStream().getId());

			if(ItemFilter.matches(item, constraint, tagFilter)){
				this.filteredNew.add(item);
			}
			indexItem(item);
			notifyDataSetChanged();
		}else{ Logger.error("ItemAdapter", "Item without stream!"); }
	}

	/**
	 * Headers are shown only in this case; getCount, getItem, getItemViewType and the position
	 * helpers all rely on the same test.
	 */
	public boolean hasBothSections(){
		return filteredNew.size() > 0 && filteredEarlier.size() > 0;
	}

	/**
	 * Suggestions already indexed are not removed here; clearSuggestions does that separately.
	 */
	public void clearItems(){
		log("CLEAR LISTS");

		filteredEarlier.clear();
		earlierItems.clear();
		filteredNew.clear();
		earlierIds.clear();
		newIds.clear();
		log("newIds is empty after clear: " + newIds.isEmpty());
		newItems.clear();
		ItemAdapter.this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: 3 new and 2 earlier shown gives 3 + 2 + 2 headers = 7 rows; 0 new and 2 earlier
		// gives 2 rows with no headers; both empty gives 0.
		if(filteredNew.size() == 0){
			return filteredEarlier.size();
		}else if(filteredEarlier.size() == 0){
			return filteredNew.size();
		}
		return filteredNew.size() + 2 + filteredEarlier.size();
	}

	@Override
	public Object getItem(int position) {

		try
		{
			if(filteredNew.size() == 0){
				return filteredEarlier.get(position);
			}else if(filteredEarlier.size() == 0){
				return filteredNew.get(position);
			}else if (position == 0){
				return newTitle;
			}else if(position > 0 && position < (filteredNew.size() + 1)){
				return filteredNew.get(position - 1);
			}else if(position == filteredNew.size() + 1){
				return earlierTitle;
			}else if(position > filteredNew.size() + 1){
				return filteredEarlier.get(position - filteredNew.size() - 2);
			}else{
				return null;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// A position past the end yields null instead of throwing, and getView then shows the
			// empty row for it.
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Headers get fixed ids, -1 for the new header and -2 for the earlier one; -100 is
		// returned when a row has no item or no stream.
		if(getItemViewType(position) == 0){
			if(position == 0){
				return -1;
			}else { return -2; }
		}else{
			StreamItem item = (StreamItem)getItem(position);
			if(item != null && item.getStream() != null){
				return item.getStream().getId();
			}
		}

		return -100;
	}

	@Override
	public int getItemViewType(int position){
		// Type 0 is a header and type 1 an item row; headers exist only while both filtered
		// sections are non-empty.
		if(filteredNew.size() == 0 || filteredEarlier.size() == 0){
			return 1;
		}else if(position == 0 || position == filteredNew.size() + 1){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group){
		View v = null;

		Logger.debug("Item", "getView: " + position);

		LayoutInflater inflater = fragment.getActivity().getLayoutInflater();

		if(getItemViewType(position) == 0){
			// Headers are inflated fresh on each call and never reuse convertView.
			v = inflater.inflate(R.layout.list_group_header, null, false);
			TextView view = v.findViewById(R.id.title);
			view.setText((String)getItem(position));

		}else{
			try
			{

			// A recycled view is reused only if it holds the label, strapline and icon views that
			// an item row needs; any other view is dropped and a new row is inflated.
			if (convertView != null){
				v = convertView;
				if(v != null){
					if(v.findViewById(R.id.label) == null)
						v = null;
					if(v != null && v.findViewById(R.id.strapline) == null)
						v = null;
					if(v != null && v.findViewById(R.id.icon) == null)
						v = null;
				}
			}

			if(v == null)
			{
				v = inflater.inflate(R.layout.content_feed_row, null, false);
			}
			
			StreamItem item = (StreamItem)getItem(position);
			
			// A null item, as getItem returns for an out-of-range position, gets the empty row
			// layout instead of a bound row.
			if(item != null){
				item.bindStar(v, position, fragment.showsStars());
				item.bindLabel(v);
				item.applyBackgroundColor(v.findViewById(R.id.card_color_layout));
				item.loadIcon(v, fragment instanceof RssFeedFragment);
				item.bindStrapline(v);
				item.showPinIcon(v, item.isStreamPinned());
			}else{
				v = inflater.inflate(R.layout.content_feed_row_empty, null, false);
			}
			}
			catch (Exception e)
			{
				// A failure while binding is printed and the view built so far is still returned.
				e.printStackTrace();
			}
		}
		return v;
	}
	
	public void clearSuggestions()
	{
		suggestions.clearSuggestions();
	}

	/**
	 * An item without a stream counts as not earlier.
	 */
	synchronized boolean isEarlier(StreamItem item){
		DBStream stream = item.getStream();
		return stream != null && earlierIds.contains(stream.getId());
	}

	public ArrayList<StreamItem> getFilteredEarlier(){
		return filteredEarlier;
	}
	
	public Filter getFilter() 
	{
		// The tag filter is read from the fragment each time a filter is made, and addNew and
		// addEarlier keep using that value afterwards.
		tagFilter = fragment.getFilterText();
		if(searchAdapter.isEmpty()){
			searchAdapter.notifyDataSetChanged();
		}
		// The filter copies the full lists now, so items added while it runs are missing from its
		// published results until the next filter run.
		return new ItemFilter(newItems, earlierItems, tagFilter) 
		{
			@Override
			public void publish(ArrayList<StreamItem> filteredNewResults, ArrayList<StreamItem> filteredEarlierResults)
			{
				// The published lists replace the displayed lists outright, and each shown item is
				// indexed again for suggestions.
				filteredNew = filteredNewResults;
				filteredEarlier = filteredEarlierResults;

				if(filteredEarlierResults != null){
					for(StreamItem item : filteredEarlierResults){
						indexItem(item);
					}
				}

				if(filteredNewResults != null){
					for(StreamItem item : filteredNewResults){
						indexItem(item);
					}
				}
				
				ItemAdapter.this.notifyDataSetChanged();
			}
		};
	}

	public String getConstraint(){
		return constraint;
	}

	public ArrayList<StreamItem> getFilteredNew(){
		return filteredNew;
	}

	/**
	 * Skips both headers and the new items: with 3 new items and both sections shown, position 5
	 * becomes earlier index 0; without both sections the position is returned unchanged.
	 */
	public int toEarlierPosition(int position){
		if(filteredNew.size() > 0 && filteredEarlier.size() > 0){
			return position - 2 - filteredNew.size();
		}

		return position;
	}
	
	/**
	 * Skips the single new header when both sections are shown, so position 1 becomes index 0.
	 */
	public int getPositionInNew(int position){
		log("getPositionInNew: " + position);
		if(filteredNew.size() > 0 && filteredEarlier.size() > 0){
			log("return: " + (position - 1));
			return position - 1;
		}
		log("return: " + position);
		return position;
	}

	public void dismissSuggestions()
	{
		suggestions.dismissPopup();
	}

	public boolean isNewPosition(int position){
		if(hasBothSections()){
			// With both sections, positions 1 to n are new items; otherwise 0 to n - 1, which is
			// false for every position when no new item is shown.
			return position > 0 && position < filteredNew.size() + 1;
		}else{
			return position > -1 && position < filteredNew.size();
		}
	}

	public boolean isSuggestionShowing()
	{
		return suggestions != null && suggestions.isPopupShowing();
	}

	public synchronized void removeEarlierId(int itemId){
		// Only the first matching item is removed from the full and the filtered earlier lists;
		// the id leaves earlierIds only when a match is found in earlierItems.
		if(earlierIds.contains(itemId)){
			log("remove from eariel: " + itemId);

			for(int i = 0; i < earlierItems.size(); i++){
				StreamItem item = earlierItems.get(i);
				log("check id: " + item.getStream().getId());
				if(item.getStream().getId() == itemId){
					log("count before remove: " + getCount());
					log("remove item from earlier; id: " + itemId);
					earlierItems.remove(i);
					earlierIds.remove(itemId);
					log("count after remove: " + getCount());
					break;
				}
			}

			for(int i = 0; i < filteredEarlier.size(); i++){
				StreamItem item = filteredEarlier.get(i);
				log("check id: " + item.getStream().getId());
				if(item.getStream().getId() == itemId){
					filteredEarlier.remove(i);
					break;
				}
			}

			notifyDataSetChanged();
		}
	}

	public synchronized void removeFromEarlier(StreamItem item){
		// Needs an item with a stream, as the id is read without a null check.
		removeEarlierId(item.getStream().getId());
	}

	public void log(String msg){
	}

	public void indexItem(StreamItem item){
		suggestions.addSuggestions(item.getStream().getTitle());

		suggestions.addSuggestions(item.getStream().getSubtitle());

		suggestions.addSuggestions(item.getStream().getTags());
	}

    public void setConstraint(String constraint)
    {
        // Used only to decide whether an item added later is shown; setting it does not refilter
        // the current lists.
        this.constraint = constraint;
    }

	public void setAnchorView(View view){
		if(suggestions != null){
			suggestions.setAnchorView(view);
		}
	}

	public void setOnSuggestionClickListener(SearchSuggestionAdapter.OnSuggestionClickListener listener){
		if(suggestions != null) { suggestions.setOnSuggestionClickListener(listener); }
	}

	public void showSuggestions(String query){
		suggestions.showSuggestions(query);
	}

	/**
	 * The full earlier list and, where the old item is shown, the filtered one are updated. Items
	 * with a stream id of 0 or less, or not in earlier, are ignored.
	 */
	public synchronized void replaceItem(StreamItem item){
		if(item != null && item.getStreamId() > 0){
			DBStream stream = item.getStream();
			if(stream != null && earlierIds.contains(stream.getId())){
				for(int i = 0; i < earlierItems.size(); i++){
					if(earlierItems.get(i).getStreamId() == stream.getId()){
						// The old item's place in filteredEarlier is looked up before earlierItems
						// is overwritten, since after the set the old item can no longer be read
						// from that index.
						int shown = filteredEarlier.indexOf(earlierItems.get(i));
						if(shown >= 0){ filteredEarlier.set(shown, item); }
						earlierItems.set(i, item);
						indexItem(item);
						ItemAdapter.this.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
