/*
 * Supplies the row of category buttons shown above the search results. updateResults replaces the
 * list with CategoryManager's matches for a query, sorted by name, and onBindViewHolder draws each
 * match as a DashboardIcon sized from the screen width. Icons are kept in a cache keyed by
 * category id. Tapping a button hides the keyboard and opens that category; a long press shows its
 * name.
 */
package com.fenvaza.mallcomm.search;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.Badging.BadgeRegistry;
import com.fenvaza.mallcomm.Helpers.DashboardIcon;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DisplayUtils;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchButtonAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

    private List<Category> items;

    private Context context;
    private SearchFragment fragment;

    private int buttonSize;
    /**
     * Only clear() empties this cache, so an icon built for one query is reused when the same
     * category comes up in a later query.
     */
    private SparseArray<DashboardIcon> buttonCache;



    SearchButtonAdapter(SearchFragment fragment,int screenWidth) {
        this.context = fragment.getContext();
        this.fragment = fragment;
        items = new ArrayList<>();
        buttonCache=new SparseArray<>();

        Logger.debug("SIZE", String.valueOf(screenWidth));

        // Subtracts eleven 10dp gaps from the width and splits what is left into 4.5 button
        // widths. For example, a width of 1080 with dpToPx(10) giving 30 leaves 750, and 750 / 4.5
        // = 166.67, which rounds to 167.
        double leftSpace = screenWidth - (DisplayUtils.dpToPx(10, fragment.getContext())*11);

        leftSpace = leftSpace/4.5;

        float size = (float) leftSpace;

        Logger.debug("SIZE", String.valueOf(size));

        buttonSize = Math.round(size);

        Logger.debug("SIZE", String.valueOf(buttonSize));

    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    void updateResults(String query) {

        items = CategoryManager.getInstance().search(query);
        // Sorts the returned list in place by name, so the buttons appear in alphabetical order.
        Collections.sort(items,((o1, o2) -> o1.name.compareTo(o2.name)));


        notifyDataSetChanged();

    }

    public void clear() {
        items.clear();
        buttonCache.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }


    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {


        View v = holder.itemView;
        final Category category = items.get(position);
        // Icons are looked up by category id; a new icon is stored under its own getCategoryId().
        DashboardIcon iconButton = buttonCache.get(category.id);
        if(iconButton == null) {

            iconButton = new DashboardIcon(position,items.get(position));
            buttonCache.put(iconButton.getCategoryId(), iconButton);
        }


        iconButton.bindView(v, buttonSize, BadgeRegistry.keyFor(true));

        v.setOnClickListener( view -> {


             AppHelper.hideKeyboard(fragment.getHostActivity());

             MainActivity activity = MainActivity.getInstance();
             AppHelper.openCategory(activity,category.name,category,new NavigationTarget());

        });

        // Returning true consumes the long press, so the click listener does not also fire.
        v.setOnLongClickListener(view -> {
            Toast.makeText(v.getContext(),category.name, Toast.LENGTH_LONG).show();
            return true;
        });

    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.content_search_button,null);

        // create a new view
        return new ButtonViewHolder(v);
    }

}
