/*
 * Shows a list of strings in a RecyclerView and makes a row's icon visible only when that row
 * equals selectedItem. Rows come from a set copied into a list at construction, and addItem and
 * removeItem change the list later. Taps and long presses are passed to ItemListener as the row's
 * string, and a long press also passes its position. The adapter never changes the selection on
 * its own: the listener has to call setSelectedItem, which rebinds every row.
 */
package com.fenvaza.mallcomm.LoginActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DevModeAdapter extends RecyclerView.Adapter<DevModeAdapter.ViewHolder> {

    public String selectedItem;
    public List<String> items;
    public LayoutInflater inflater;
    public ItemListener listener;

    /**
     * Copies the set in its iteration order, which fixes the initial row order; addItem later
     * appends after these.
     */
    DevModeAdapter(Context context, Set<String> data) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        for(String item : data) {
            this.items.add(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(String endpoint) {
        items.add(endpoint);
        // Only the new last row is reported, so RecyclerView animates one insertion instead of
        // rebinding the whole list.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Removes the first entry equal to endpoint. index must be that entry's adapter position for
     * the removal notification to match. If the removed entry was selected, the listener is asked
     * to select the first remaining entry, if any.
     */
    public void removeItem(String endpoint, int index) {
        items.remove(endpoint);
        notifyItemRemoved(index);
        // selectedItem is not changed here. The listener is expected to pick the new selection.
        // With no listener or an empty list, no row is marked afterwards.
        if(selectedItem != null && selectedItem.equals(endpoint)){
            if(listener != null && !items.isEmpty())
            {
                listener.onItemSelected(items.get(0));
            }
        }
    }

    String getItem(int position){
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = items.get(position);
        holder.labelView.setText(item);

        // Comparing from item keeps a null selectedItem safe: every row then hides its icon.
        if(item.equals(selectedItem)) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels line up on selected and
            // unselected rows.
            holder.iconView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = inflater.inflate(R.layout.dev_mode_recycler_view_row, parent, false);
        return new ViewHolder(v);
    }

    void setListener(ItemListener listener){
        this.listener = listener;
    }

    public void setSelectedItem(String endpoint) {
        this.selectedItem = endpoint;
        // The previously selected position isn't tracked, so every row is rebound to clear the old
        // icon and show the new one.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        TextView labelView;
        ImageView iconView;

        ViewHolder(View view){
            super(view);
            view.setOnLongClickListener(this);
            labelView = view.findViewById(R.id.apiItems);
            iconView = view.findViewById(R.id.iconImageView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onItemSelected(getItem(getAdapterPosition()));
            }
        }

        @Override
        public boolean onLongClick(View view){
            if(listener != null){
                // The position is passed so the listener can hand it back to removeItem, whose
                // removal notification depends on it.
                listener.onItemLongPressed(getItem(getAdapterPosition()), getAdapterPosition());
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                return true;
            }
            return false;
        }
    }

    public interface ItemListener{
        void onItemSelected(String endpoint);
        void onItemLongPressed(String endpoint, int index);
    }
}
