/*
 * Filters a snapshot of the new and earlier item lists by a text query and an optional tag, and
 * hands both results to publish, which a subclass implements. The constructor copies the full
 * lists, so later changes to the caller's lists do not affect a run in progress. performFiltering
 * stores the query and builds the filtered lists in fields, and publishResults forwards them; the
 * returned FilterResults stays empty because the lists travel through these fields. matches and
 * containsIgnoreCase are static so the adapter can test a single added item by the same rules.
 */
package com.fenvaza.mallcomm.feed;

import android.widget.Filter;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;

import java.util.ArrayList;

public abstract class ItemFilter extends Filter{

    private ArrayList<StreamItem> newItems;
    private ArrayList<StreamItem> earlierItems;

    private ArrayList<StreamItem> filteredNew;
    private ArrayList<StreamItem> filteredEarlier;

    private String constraint;
    private String tagFilter;

    public ItemFilter(ArrayList<StreamItem> fullNewItems, ArrayList<StreamItem> fullEarlierItems, String tagFilter) {
        newItems = new ArrayList<>(fullNewItems);
        earlierItems = new ArrayList<>(fullEarlierItems);
        this.tagFilter = tagFilter;
    }

    /**
     * A set tag filter must appear, ignoring case, in the stream's tags, so a stream with no tags
     * fails it; then a null constraint accepts, and otherwise the constraint must appear in the
     * title, subtitle, tags or content. An empty constraint accepts any stream with one of those
     * fields non-null.
     */
    public static boolean matches(StreamItem item, String constraint, String tagFilter){
        DBStream stream = item.getStream();

        if(stream == null){ return false; }

        String tags = stream.getTags();

        if(tagFilter != null && !containsIgnoreCase(tags, tagFilter)){
            return false;
        }

        if(constraint == null){
            // If there is no constraint, but the tag filter has passed, then it matches!
            return true;
        }

        if(containsIgnoreCase(stream.getTitle(), constraint)) { return true; }
        if(containsIgnoreCase(stream.getSubtitle(), constraint)) { return true; }
        if(containsIgnoreCase(tags, constraint)) { return true; }
        if(containsIgnoreCase(stream.getContent(), constraint)) { return true; }

        return false;
    }

    /**
     * Tries each start position from the last one with room for the query down to 0, checking the
     * first character in both cases before a full case-insensitive regionMatches. Example: content
     * "Sale" and query "al" start at i = 2, where 'l' fails the quick check, then match at i = 1.
     * A query longer than the content gives a negative start and returns false.
     */
    public static boolean containsIgnoreCase(String content, String query) {
        if (content == null)
            return false;

        if (query == null)
            return true;

        final int queryLength = query.length();
        if (queryLength == 0)
            return true;

        final char matchTarget1 = Character.toLowerCase(query.charAt(0));
        final char matchTarget2 = Character.toUpperCase(query.charAt(0));
        for (int i = content.length() - queryLength; i >= 0; i--) {
            final char curChar = content.charAt(i);
            if (curChar == matchTarget1 ||
                    curChar == matchTarget2) {
                if (content.regionMatches(true, i, query, 0, queryLength)) {
                    return true;
                }
            }
        }

        return false;
    }

    private ArrayList<StreamItem> filterList(ArrayList<StreamItem> list){
        ArrayList<StreamItem> out = new ArrayList<StreamItem>();
        for(StreamItem item : list){
            if (accepts(item)){
                out.add(item);
            }
        }

        return out;
    }

    public boolean accepts(StreamItem item) {
        return matches(item, constraint, tagFilter);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        if(constraint != null){
            this.constraint = constraint.toString();
        }else{
            this.constraint = null;
        }

        FilterResults results = new FilterResults();

        // Lists are filtered only for a non-empty query or a set tag filter; otherwise both copies
        // are passed through unchanged.
        if((constraint != null && constraint.length() > 0) || tagFilter != null){
            filteredNew = filterList(newItems);
            filteredEarlier = filterList(earlierItems);
        }else{
            filteredNew = newItems;
            filteredEarlier = earlierItems;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Publishing happens only once performFiltering has set both lists.
        if(filteredNew != null && filteredEarlier != null){
            publish(filteredNew, filteredEarlier);
        }
    }

    public abstract void publish(ArrayList<StreamItem> filteredNewItems, ArrayList<StreamItem> filteredEarlierItems);
}
