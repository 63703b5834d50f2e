/*
 * Shows the device's contacts as a checkable, searchable list split into phone and email tabs, and
 * sends an invite link to the checked ones through an SMS or email app. phoneContacts and
 * emailContacts act as the in-memory store: onStart loads them through LoadContactsTask when both
 * are empty and permission is granted, otherwise it just redraws. refreshList picks the list for
 * the current inviteMode, and showContacts wraps it in a fresh ContactsAdapter and reapplies
 * searchQuery. Tab changes rebuild the adapter, search input only re-filters it, and a long
 * pull-to-refresh clears both lists and reloads. The Done button reads the checked contacts and
 * turns them into an SMS or mailto intent.
 */
package com.fenvaza.mallcomm.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.LoadContactsTask;
import com.fenvaza.mallcomm.views.LongSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * Fragment for picking up the contacts.
 */
public class ContactsFragment extends MallcommFragment {

	/**
	 * Selects both the list shown and how Done sends the invite; tab position 0 maps to NUMBER,
	 * any other to EMAIL.
	 */
	public enum InviteMode {
		NUMBER, EMAIL
	}

	private String title;
	/**
	 * Guards startRefreshing against starting the spinner twice; stopRefreshing always resets it.
	 */
	private boolean refreshing = false;
	/**
	 * Both lists empty is read by onStart as "not loaded yet".
	 */
	public ArrayList<Contact> phoneContacts = new ArrayList<>();
	public ArrayList<Contact> emailContacts = new ArrayList<>();
	protected LongSwipeRefreshLayout swipeRefresh;
	protected SearchView searchView;
	private ListView contactList;
	private TextView emptyView;
	/**
	 * Null means no filter; the adapter's Filter treats null and empty the same and shows every
	 * contact.
	 */
	private String searchQuery = null;
	private ContactsFragment.InviteMode inviteMode = ContactsFragment.InviteMode.NUMBER;

	/**
	 * Returns true only when READ_CONTACTS is already granted; otherwise it fires the system
	 * request (code 500) and returns false so the caller skips loading, and with no activity it
	 * returns false without asking.
	 */
	private boolean ensureContactsPermission() {
		Activity activity = getActivity();
		if (activity != null) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 500);
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private String getInviteMessage() {
		return MallcommApplication.getStringResource(R.string.invite_my_staff_message_prefix) + MainActivity.getInviteLink();
	}

	/**
	 * A new adapter is built each time, but the checked flags live on the Contact objects, so
	 * ticks survive tab switches and redraws.
	 */
	private void showContacts(ArrayList<Contact> contacts) {
		if (contactList != null) {
			ContactsAdapter adapter;

			adapter = new ContactsAdapter(contacts);
			contactList.setAdapter(adapter);

			// This uses the unfiltered count, so the "no items" text is set only when the tab's
			// whole list is empty.
			if (adapter.getCount() == 0)
				showNoItemsFound();
			else if (emptyView != null)
				emptyView.setVisibility(View.INVISIBLE);

			// Reapplies the current search to the new adapter; the filter runs asynchronously, so
			// the list may briefly show every contact.
			filterContacts();

			// Ends the spinner that loadContacts started.
			stopRefreshing();
		}
	}

	private void sendEmail(ArrayList<Contact> contacts) {
		String title = MallcommApplication.getStringResource(R.string.invite_my_staff_title);
		String message = getInviteMessage();
		StringBuilder emailB = new StringBuilder();
		for (Contact contact : contacts) {
			if (emailB.length() > 0)
				emailB.append(';');
			emailB.append(contact.address);
		}
		String email = emailB.toString();

		// SENDTO with a mailto URI limits the choice to mail apps; subject and body travel as URI
		// query parameters, each encoded separately.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(title) + "&body=" + Uri.encode(message)));
		startActivity(Intent.createChooser(intent, "Send email via..."));
	}

	private void sendSms(ArrayList<Contact> contacts) {
		String message = getInviteMessage();
		StringBuilder phoneB = new StringBuilder();
		for (Contact contact : contacts) {
			if (phoneB.length() > 0)
				phoneB.append(';');
			phoneB.append(contact.address);
		}
		String phone = phoneB.toString();

		// Numbers are joined the same way, e.g. "sms:123;456", and the text goes in the "sms_body"
		// extra that messaging apps read.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

	/**
	 * getString throws IllegalStateException while the fragment is detached, for example when
	 * contacts arrive late; the error is logged instead of crashing.
	 */
	private void showNoItemsFound() {
		try {
			showEmptyView(getString(R.string.no_items_found));
		} catch (IllegalStateException e) {
			Logger.warning("CONTACTS", "I can't get String, because fragment was not attached yet.");
		}
	}

	@Override
	public String getScreenName() {
		return ApiPath.INVITE_BY_CONTACTS.getPath();
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}

	/**
	 * Only the long pull is accepted; the refresh listener rejects a short pull and stops the
	 * spinner.
	 */
	@Override
	public boolean canLongRefresh() {
		return true;
	}

	@Override
	public boolean canShortRefresh() {
		return false;
	}

	/**
	 * The empty view is created once, added to the activity's content with the list's layout
	 * params, and registered as the ListView's empty view so the list toggles its visibility.
	 */
	private void showEmptyView(String text) {
		if (emptyView == null) {
			emptyView = new TextView(getContext());
			emptyView.setGravity(Gravity.CENTER);
			Activity activity = getActivity();

			if (activity != null) {
				activity.addContentView(emptyView, contactList.getLayoutParams());
			}

			if (contactList != null) {
				contactList.setEmptyView(emptyView);
			}
		}

		log("EmptyView is null: " + (emptyView == null));

		emptyView.setText(text);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Empty lists mean not loaded, or cleared by a long refresh, so load again; otherwise
		// redraw from memory without reloading.
		if (phoneContacts.size() == 0 && emailContacts.size() == 0) {
			if (ensureContactsPermission())
				loadContacts();
		} else {
			refreshList();
		}
	}

	private void setupSearch() {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Null-safe comparison: re-filter only when the text really changed, e.g. null to
				// "" counts as a change but "ab" to "ab" does not.
				if (newText == null ? searchQuery != null : !newText.equals(searchQuery)) {
					searchQuery = newText;
					filterContacts();
				}

				// Returning false leaves the SearchView's default handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				filterContacts();

				return false;
			}
		});

		// Closing the search clears the query, so the full list comes back.
		searchView.setOnCloseListener(() -> {
			searchQuery = null;
			filterContacts();

			return false;
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Restores the search view in its collapsed state.
		if (searchView != null)
			searchView.onActionViewCollapsed();
	}

	@Override
	public String getSubtitle() {
		return title;
	}

	@Override
	public void startRefreshing() {
		log("start refreshing");

		// Repeated calls while a refresh is running only log.
		if (!refreshing) {
			refreshing = true;
			if (swipeRefresh != null) {
				swipeRefresh.setRefreshing(true);
			}
		}
	}

	@Override
	public void stopRefreshing() {
		log("stop refreshing");

		refreshing = false;
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		log("on activity create");
	}

	/**
	 * Empty body, so every log call in this class does nothing.
	 */
	public void log(String what) {
	}

	/**
	 * Does nothing while no ContactsAdapter is set, e.g. right after a tab switch or long refresh
	 * drops the adapter.
	 */
	public void filterContacts() {
		if (contactList != null) {
			ListAdapter adapter = contactList.getAdapter();
			if (adapter instanceof ContactsAdapter) {
				((ContactsAdapter) adapter).getFilter().filter(searchQuery);
			}
		}
	}

	/**
	 * The spinner starts before the task, which is given this fragment.
	 */
	public void loadContacts() {
		startRefreshing();
		LoadContactsTask.start(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invite_by_contacts, container, false);
		log("on create view");

		contactList = rootView.findViewById(R.id.feedList);

		TabLayout tabLayout = rootView.findViewById(R.id.tab_view);
		tabLayout.setVisibility(View.VISIBLE);

		TabLayout.Tab phones = tabLayout.newTab();
		phones.setText(MallcommApplication.getStringResource(R.string.phone));
		tabLayout.addTab(phones);

		TabLayout.Tab emails = tabLayout.newTab();
		emails.setText(MallcommApplication.getStringResource(R.string.email));
		tabLayout.addTab(emails);

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

			// Drops the old adapter first, switches mode by tab position, then rebuilds from the
			// matching in-memory list.
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				ContactsFragment.this.contactList.setAdapter(null);
				if (tab.getPosition() == 0)
					ContactsFragment.this.inviteMode = ContactsFragment.InviteMode.NUMBER;
				else
					ContactsFragment.this.inviteMode = ContactsFragment.InviteMode.EMAIL;
				ContactsFragment.this.refreshList();
			}
		});

		// Matches the initial mode to the phone tab being selected.
		inviteMode = InviteMode.NUMBER;
		phones.select();
		FloatingActionButton doneButton = rootView.findViewById(R.id.done_button);
		// Does nothing without a ContactsAdapter; otherwise it sends to the checked contacts of
		// the current tab only.
		doneButton.setOnClickListener(view -> {
			ListAdapter adapter = contactList.getAdapter();
			if (!(adapter instanceof ContactsAdapter))
				return;
			ArrayList<Contact> contacts = ((ContactsAdapter) adapter).getCheckedContacts();
			if (inviteMode == InviteMode.NUMBER) {
				sendSms(contacts);
			} else {
				sendEmail(contacts);
			}
		});
		doneButton.show();

		searchView = rootView.findViewById(R.id.searchView);
		if (searchView != null) {
			searchView.setOnClickListener(view -> {
				searchView.onActionViewExpanded();
			});
		}
		log("is search null: " + (searchView != null));

		setupSearch();

		swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
		if (swipeRefresh != null) {
			// Long pulls reach onLongRefresh only if canLongRefresh allows; short pulls are
			// refused here because canShortRefresh returns false.
			swipeRefresh.setOnRefreshListener(new LongSwipeRefreshLayout.RefreshListener() {
				@Override
				public void onShortRefresh() {
					if (canShortRefresh())
						ContactsFragment.this.onShortRefresh();
					else {
						Logger.warning("CONTACTS", "Someone is trying to use pull down refresh on not refreshable list!");
						stopRefreshing();
					}
				}

				@Override
				public void onLongRefresh() {
					if (canLongRefresh())
						ContactsFragment.this.onLongRefresh();
					else {
						Logger.warning("CONTACTS", "Someone is trying to use pull down refresh on not refreshable list!");
						stopRefreshing();
					}
				}
			});
		}

		return rootView;
	}

	/**
	 * Shows the list that matches the current tab.
	 */
	public void refreshList() {
		if (inviteMode == InviteMode.NUMBER)
			showContacts(phoneContacts);
		else
			showContacts(emailContacts);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The empty view sits in the activity's content, not this fragment's layout, so it is
		// hidden here on detach.
		if (emptyView != null) {
			emptyView.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Clears the adapter and both lists so the reload starts from scratch. onStart also treats empty
	 * lists as not loaded, so loading is retried there if permission is missing now.
	 */
	@Override
	public void onLongRefresh() {
		super.onLongRefresh();
		// The adapter is dropped before the lists are cleared, so the ListView no longer points at
		// lists that are about to empty.
		contactList.setAdapter(null);
		phoneContacts.clear();
		emailContacts.clear();
		if (ensureContactsPermission())
			loadContacts();
		else
			stopRefreshing();
	}
}
