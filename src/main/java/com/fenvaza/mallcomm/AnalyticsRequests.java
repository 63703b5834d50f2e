/*
 * Sends analytics hits without waiting on the network: each method builds a URL with
 * AppHelper.buildDefaultUrl and fires it through a JsonFetchTask on AsyncTask's thread pool.
 * Category, content and device events differ only in path and query arguments. Device URLs use the
 * application context, so callers pass none.
 */
package com.fenvaza.mallcomm;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.tasks.JsonFetchTask;

public class AnalyticsRequests {

	/**
	 * THREAD_POOL_EXECUTOR keeps an analytics hit from queuing behind AsyncTasks started with
	 * plain execute() on the serial executor.
	 */
	private static void executeAnalyticsRequest(String url) {
		new JsonFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/* Analytics event for a tapped category; also clears the category's badge */
	public static void sendCategoryAnalytics(Context context, SegueType segueType, int categoryId) {
		Logger.debug("Analytics", "analytics/categories, categoryId: " + categoryId);
		AppHelper appHelper = new AppHelper(context);
		String url = appHelper.buildDefaultUrl("analytics/categories/", "categoryid=" + categoryId);

		BadgeManager.getInstance().removeBadge(categoryId);
		// The flag given to JsonFetchTask is false only for segue_sub and true for any other segue
		// type, null included.
		new JsonFetchTask(segueType != SegueType.segue_sub).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private static void sendContentAnalyticsById(Context context, int analyticsId) {
		// An id of 0 counts as no analytics id, so no URL is built and nothing is sent.
		if (analyticsId != 0) {
			String url = new AppHelper(context).buildDefaultUrl("analytics/content", "analyticsid=" + analyticsId);
			executeAnalyticsRequest(url);
		}
	}

	public static void sendItemAnalytics(Context context, StreamItem item) {
		// Every link is checked because the log line below also reads the stream id.
		if (item == null || item.getStream() == null || item.getStreamScl() == null) {
			Logger.error("Analytics", "Null item/stream/streamScl!!!");
			return;
		}
		Logger.debug("Analytics", "analytics/content, streamid: " + item.getStream().getId() + ", analyticsid: " + item.getStreamScl().getAnalyticsid());
		sendContentAnalyticsById(context, item.getStreamScl().getAnalyticsid());
	}

	public static void sendDeviceStatusTwo() {
		executeAnalyticsRequest(buildDeviceUrl("analytics/devices/", "statusid=2"));
	}

	public static void sendDeviceStatusOne() {
		executeAnalyticsRequest(buildDeviceUrl("analytics/devices/", "statusid=1"));
	}

	public static void sendDeviceStatusFour() {
		executeAnalyticsRequest(buildDeviceUrl("analytics/devices/", "statusid=4"));
	}

	private static String buildDeviceUrl(String path, String... queryArgs) {
		Context context = MallcommApplication.getAppContext();
		AppHelper appHelper = new AppHelper(context);
		return appHelper.buildDefaultUrl(path, queryArgs);
	}

	/**
	 * Builds the device analytics URL that reports the previous centre, local and role ids.
	 */
	public static String buildDeviceRoleUrl(int oldCentreId, int oldLocalId, int oldRoleId) {
		// For ids 5, 12 and 3 this passes statusid=41, old_centreid=5, old_localid=12 and
		// old_roleid=3 as four separate arguments. It only returns the URL and sends nothing.
		return buildDeviceUrl("analytics/devices/",
				"statusid=41",
				"old_centreid=" + oldCentreId,
				"old_localid=" + oldLocalId,
				"old_roleid=" + oldRoleId);
	}
}
