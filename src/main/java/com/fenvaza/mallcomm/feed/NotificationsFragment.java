/*
 * Shows the notifications feed as an ItemListFragment. A short refresh runs LoadNotificationsTask,
 * which calls the static fetchNotifications. That method pulls a page from the content API and
 * saves new stream items through GetFeedTask. It also records or deletes Notification rows for the
 * active account and advances the stored notifications timestamp. Items reach the adapter only as
 * StreamItem events: populateItems posts up to ten local streams, and onEvent, on the main thread,
 * adds the ones carrying this screen's label.
 */
package com.fenvaza.mallcomm.feed;

import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvaza.mallcomm.DataBaseWithORM.AccountTimestamps;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.Notification;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.tasks.GetFeedTask;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications screen. Items arrive through EventBus and are added to the adapter's new section.
 */
public class NotificationsFragment extends ItemListFragment {

		/**
		 * Page number handed to fetchNotifications; it starts at 0 and nothing here changes it.
		 */
		int page = 0;
		/**
		 * Set after the first onActivityCreated, so a later onActivityCreated on the same fragment
		 * instance skips the server fetch.
		 */
		boolean loaded = false;

		@Override
		protected int getLayoutId() {
			return R.layout.activity_notifications;
		}

		/**
		 * Besides returning the notifications path, this sets the category fields on every call.
		 * onEvent compares the returned path with each item's label.
		 */
		@Override
		public String getScreenName() {
			super.getScreenName();

			category.name = MallcommApplication.getStringResource(R.string.notifications);
			// The id -1 is the same category id that fetchNotifications passes to
			// GetFeedTask.saveNewItems.
			category.id = -1;
			category.showItemAge = false;
			category.type = SegueType.app_notifications.toString();
			return ApiPath.NOTIFICATIONS.getPath();
		}

		/**
		 * Starts a short refresh on every call.
		 */
		@Override
		public boolean hasCustomActionBar() {
			onShortRefresh();

			return true;
		}

		@Override
		public void onShortRefresh() {
			// The adapter is refreshed on the calling thread before the task starts; items then
			// arrive through onEvent.
			refreshAdapter();
			new LoadNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		private class LoadNotificationsTask extends
				AsyncTask<Integer, Void, JSONArray> {

			@Override
			protected JSONArray doInBackground(Integer... params) {
				try
				{
					// Runs on a pool thread, which blocks here because fetchNotifications awaits
					// the API call.
					ApiResult result = fetchNotifications(page);

					if(result.isSuccess()){
						try {
							if(result.getJson().has("results")){
								JSONObject results = result.getJson().getJSONObject("results");

								if(results.has("new")){
									// onPostExecute does not use the returned array.
									return results.getJSONArray("new");
								}
							}

						} catch (Exception e) {
							MallcommApplication.reportException(e);
						}
					}else if(result.isNetworkIssue()){
						// On a network failure, the list is filled from the local database
						// instead.
						populateItems();
					}
				}
				catch (Exception e)
				{
					MallcommApplication.reportException(e);
				}

				// Also reached after a network failure, a failed result or any exception, so
				// onPostExecute then receives null.
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs on the main thread, so the indicator is on before the
				// background fetch begins; onPostExecute turns it off whatever doInBackground
				// returned.
				startRefreshing();
			}

			@Override
			protected void onPostExecute(JSONArray json) {
				stopRefreshing();
			}
		}

		/**
		 * Pulls down any new items from the notifications feed, and basically handles it like any
		 * other item
		 * @param page The page number to fetch from.
		 * @return The API Result.
		 */
		public static ApiResult fetchNotifications(final int page){
			// Needs an active account and profile; if either is null, this throws before any
			// request is made.
			String scope = ApiPath.NOTIFICATIONS.getPath();
			ApiResult result;
			final ProfileHelper helper = ProfileHelper.getInstance();

			UserAccount account = helper.activeAccount;

			final int tenantId = helper.profile.id;
			final int accountId = account.localId;
			final int roleId = account.roleId;

			// The timestamp from the previous fetch, or 0 if there is none, is stored on each
			// newly received notification.
			long timeStamp = 0;
			final AccountTimestamps timestamps =
					AccountTimestamps.findByProfileAndLocal(tenantId, accountId);

			if(timestamps != null){
				timeStamp = timestamps.notifications_timestamp;
			}

			// The timestamp advances only after the results are saved. A missing "results" key, or
			// an exception before the save, leaves it unchanged.
			result = ApiCalls.ContentApi.getNotificationContent(page).await();

			try
			{
				if(result.getJson().has("results")){
					final JSONObject results = result.getJson().getJSONObject("results");
					GetFeedTask.saveNewItems(MainActivity.getContext(),
							results,
							-1,
							accountId,
							roleId,
							tenantId,
							true,
							false,
							scope);

					if(results.has("new")){
						try {
							// A malformed entry throws out of the loop, so the ids after it are
							// not recorded, but the deletions and the timestamp update below still
							// run.
							final JSONArray newItems = results.getJSONArray("new");
							for(int i = 0; i < newItems.length(); i++){
								final JSONObject item = newItems.getJSONObject(i);
								final int id = item.getInt("id");

								Notification.saveOrUpdate(new Notification(tenantId, accountId, id, timeStamp));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if(results.has("deleted")){
						try {
							final JSONArray deletedItems = results.getJSONArray("deleted");
							for(int i = 0; i < deletedItems.length(); i++){
								// Deleted entries are plain ids; each removes the Notification
								// keyed by tenant, account and that id.
								Notification.deleteByKey(tenantId, accountId, deletedItems.getInt(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Stored in whole seconds, so a millisecond clock of 1,234,567 gives 1,234.
					long newTimeStamp = System.currentTimeMillis()/1000;

					AccountTimestamps updated;

					// An existing row is updated in place; without one, a new row is made for this
					// tenant and account so the next fetch finds it.
					if(timestamps != null) { updated = timestamps; }
					else { updated = new AccountTimestamps(tenantId, accountId); }

					updated.notifications_timestamp = newTimeStamp;

					Logger.debug("Timestamp", "Timestamp to upload to: " + updated.notifications_timestamp);
					AccountTimestamps.save(updated);
				}
			}
			catch (Exception e)
			{
				MallcommApplication.reportException(e);
			}

			return result;
		}

		@Override
		public void onLongRefresh() {
		}


		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The first creation fetches from the server; later ones rebuild from the local
			// database only.
			if(!loaded){
				onShortRefresh();
				loaded = true;
			}else{
				refreshAdapter();
				populateItems();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public ArrayList<DBStream> getItems() {
			return DBStream.findForRole(getContext(), localId, profileId, roleId,
					10);
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		@Override
		public boolean populateItems() {
			// Posts at most 10 current streams as events. onEvent receives them on the main
			// thread, so this can run from the background task, and addNew drops ids already
			// shown.
			final ArrayList<DBStream> items =
					DBStream.findCurrent(10);

			for(final DBStream item : items){
				// getScreenName is called for every item, which also resets category.id to -1
				// before refreshState reads it.
				final StreamItem streamItem = new StreamItem(item, true, profileId, getScreenName(), false);
				streamItem.refreshState(MallcommApplication.getAppContext(), true, category.id, localId, roleId, false);
				EventBus.getDefault().post(streamItem);
			}

			return true;
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onEvent(StreamItem item){
			// Only items labelled with this screen's path are taken, and they are dropped if the
			// adapter does not exist yet.
			if(getScreenName().equals(item.getLabel())){
				if(adapter != null){
					Logger.debug("NotificationsFragment", "add item: " + item.getStream().getTitle());
					clearEmptyView();
					adapter.addNew(item);
				}
			}
		}

		@Override
		public boolean usesCategoryArgs() {
			return false;
		}

		@Override
		public boolean canLongRefresh() {
			return false;
		}

		@Override
		public boolean canShortRefresh() {
			return true;
		}

		@Override
		public boolean showsStars() {
			return !ThemeHelper.isAppId32();
		}

		@Override
		public boolean sendsAnalytics() {
			return true;
		}
	}
