/*
 * Backs the contact picker's ListView with a list of Contact objects and keeps a second, filtered
 * list that is what the rows actually show. The Filter built in getFilter narrows allContacts by a
 * case-insensitive match on address or name, always keeps checked contacts, and swaps the result
 * into visibleContacts before asking the list to redraw. getView binds each row's checkbox to the
 * Contact at that visible position, so ticking a box writes straight into the shared Contact
 * object. getCheckedContacts then reads those flags back when the user confirms.
 */
package com.fenvaza.mallcomm.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list by reference, not a copy, so later changes to it show up in the next
	 * filter pass.
	 */
	private ArrayList<Contact> allContacts;
	/**
	 * What the rows actually show; starts as a separate copy of every contact and is replaced
	 * wholesale by each filter result.
	 */
	private ArrayList<Contact> visibleContacts;

	ContactsAdapter(ArrayList<Contact> contacts) {
		allContacts = contacts;
		visibleContacts = new ArrayList<>();
		visibleContacts.addAll(contacts);
	}

	/**
	 * Scans only the visible list, but the filter never hides a checked contact, so every checked
	 * contact of this adapter is found even while a search is active.
	 */
	ArrayList<Contact> getCheckedContacts() {
		ArrayList<Contact> checked = new ArrayList<>();
		for (Contact contact : visibleContacts)
			if (contact.isChecked())
				checked.add(contact);

		return checked;
	}

	/**
	 * A new Filter is built on each call; Android runs performFiltering off the UI thread and
	 * publishResults on it.
	 */
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				// A missing or unexpected result leaves an empty list rather than the previous
				// one.
				if (results != null && results.values instanceof ArrayList)
					visibleContacts = (ArrayList) results.values;
				else
					visibleContacts = new ArrayList<>();

				notifyDataSetChanged();
			}

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				// Null and empty queries both show everything, and visibleContacts then becomes
				// the same list object as allContacts.
				if (constraint == null || constraint.length() <= 0) {
					results.values = allContacts;
					results.count = allContacts.size();
				} else {
					ArrayList<Contact> filteredArrayList = new ArrayList<>();

					String filterString = constraint.toString().toLowerCase(Locale.UK);
					String filterableName;
					String filterableAddress;
					Contact contact;

					for (int i = 0; i < allContacts.size(); i++) {
						contact = allContacts.get(i);

						// checked contacts stay visible whatever the query
						if (contact.checked) {
							filteredArrayList.add(contact);
							continue;
						}

						filterableName = contact.name;
						filterableAddress = contact.address;
						if (filterableName != null)
							filterableName = filterableName.toLowerCase(Locale.UK);
						if (filterableAddress != null)
							filterableAddress = filterableAddress.toLowerCase(Locale.UK);
						// Address is tested first; a contact that matches on both address and name
						// is still added only once.
						if (filterableAddress != null && filterableAddress.contains(filterString))
							filteredArrayList.add(contact);
						else if (filterableName != null && filterableName.contains(filterString))
							filteredArrayList.add(contact);
					}
					results.values = filteredArrayList;
					results.count = filteredArrayList.size();
				}

				return results;
			}
		};
	}

	@Override
	public int getCount() {
		return visibleContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the filter changes the visible list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		if (inflater != null) {
			if (rowView == null)
				rowView = inflater.inflate(R.layout.contact_row, parent, false);

			// The tag is updated before setChecked runs, so if a recycled row's old listener
			// fires, it writes the new contact's own value back to that contact.
			rowView.setTag(position);

			CheckBox checkBox = rowView.findViewById(R.id.checkBox);
			checkBox.setText(visibleContacts.get(position).name);
			checkBox.setChecked(visibleContacts.get(position).checked);
			final View taggedView = rowView;
			// The listener reads the position from the tag at click time instead of capturing it,
			// so it follows the row through recycling.
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				int rowPosition = -1;
				if (taggedView.getTag() instanceof Integer)
					rowPosition = (Integer) taggedView.getTag();

				if (rowPosition >= 0) {
					Contact contact = visibleContacts.get(rowPosition);
					contact.setChecked(isChecked);
				}
			});
			((TextView) rowView.findViewById(R.id.contactTextView)).setText(visibleContacts.get(position).address);

			return rowView;
		}
		// Without a LayoutInflater service no row is produced.
		return null;
	}
}
