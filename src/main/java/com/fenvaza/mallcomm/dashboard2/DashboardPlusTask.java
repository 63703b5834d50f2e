/*
 * Loads dashboard items on a background thread, preferring a fresh API response and falling back
 * to a per-profile JSON cache. start builds the task and runs it on the thread pool; onPreExecute
 * tells the Callback it started, doInBackground fetches and parses, and onPostExecute hands the
 * list to onResult on the UI thread. A successful response is cached under the profile key so
 * later failures can reuse it. The delivered list is never null; when neither source yields data
 * it is empty.
 */
package com.fenvaza.mallcomm.dashboard2;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.JsonFileCache;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardPlusTask extends AsyncTask<Void, Void, ArrayList<DashboardItem>> {
	private Callback listener;

	public interface Callback {
		void onStart();

		void onResult(ArrayList<DashboardItem> items);
	}

	private DashboardPlusTask(Callback listener) {
		super();

		this.listener = listener;
	}

	/**
	 * A malformed entry is logged, reported and skipped, so five entries with index 2 broken yield
	 * four items; a missing "results" array throws to the caller instead.
	 */
	private ArrayList<DashboardItem> parseItems(JSONObject result) throws JSONException {
		JSONArray itemsArray = result.getJSONArray("results");
		ArrayList<DashboardItem> items = new ArrayList<>();
		for (int i = 0; i < itemsArray.length(); i++) {
			try {
				items.add(DashboardItem.parse(itemsArray.getJSONObject(i)));
			} catch (Exception e) {
				MallcommApplication.logMessage("DashboardPlus", "Error parsing " + i + " " + ProfileHelper.getInstance().getActiveAccount().describe());
				MallcommApplication.reportException(e);
			}
		}

		return items;
	}

	public static void start(Callback listener) {
		DashboardLog.log("GetDashboardPlusTask", "run");

		DashboardPlusTask task = new DashboardPlusTask(listener);
		// The thread pool lets this task run alongside other AsyncTasks instead of queuing behind
		// them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected ArrayList<DashboardItem> doInBackground(Void... voids) {
		DashboardLog.log("GetDashboardPlusTask", "doInBackground");
		// Stays true for exceptions, network problems and unknown results; it is cleared only when
		// the server answered with a definite failure, and then no stale cache is returned.
		boolean readFromCache = true;
		try {
			ResultTask appConfigApi = ApiCalls.AppConfigApi.getDashboardConfig(0L);
			// Blocks this background thread until the API call finishes.
			ApiResult response = appConfigApi.await();
			if (response.isSuccess()) {
				JSONObject result = response.getJson();

				if (result == null) {
					throw new Exception("response.isSuccess() but result==null");
				}

				ArrayList<DashboardItem> res = parseItems(result);
				// The raw JSON is cached only after parseItems has confirmed that the "results"
				// array exists.
				JsonFileCache.writeJson(JsonFileCache.JsonCacheFile.DASHBOARD_PLUS, result, ProfileHelper.getInstance().getProfileKey());

				if (res.size() == 0)
					MallcommApplication.reportIssue("DashboardPlus", "response.Success but items.size == 0 " + ProfileHelper.getInstance().getActiveAccount().describe());

				return res;
			}
			// Definite failures skip the cache, while unknown results are reported and still fall
			// back to the cache.
			if (!response.isNetworkIssue() && !response.isUnknown()) {
				readFromCache = false;
			} else if (response.isUnknown()) {
				MallcommApplication.reportIssue("DashboardPlus", "response.Unknown " + ProfileHelper.getInstance().getActiveAccount().describe());
			}
		} catch (Exception e) {
			MallcommApplication.logMessage("DashboardPlus", "response.Unknown " + ProfileHelper.getInstance().getActiveAccount().describe());
			MallcommApplication.reportException(e);
		}


		if (readFromCache) {
			try {
				JSONObject cache = JsonFileCache.readJson(JsonFileCache.JsonCacheFile.DASHBOARD_PLUS, ProfileHelper.getInstance().getProfileKey());
				// With no cache file the method falls through to an empty list.
				if (cache != null) {
					return parseItems(cache);
				}
			} catch (Exception e) {
				MallcommApplication.logMessage("DashboardPlus", "Error loading cache " + ProfileHelper.getInstance().activeAccount.describe());
				MallcommApplication.reportException(e);
			}
		}

		return new ArrayList<>();
	}

	@Override
	protected void onPostExecute(ArrayList<DashboardItem> items) {
		DashboardLog.log("GetDashboardPlusTask", "onPostExecute");
		listener.onResult(items);
	}

	@Override
	protected void onPreExecute() {
		DashboardLog.log("GetDashboardPlusTask", "onPreExecute");
		listener.onStart();
	}
}
