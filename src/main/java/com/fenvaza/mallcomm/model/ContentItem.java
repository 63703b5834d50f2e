/*
 * Parses one content item from a JSON object. fromJson returns null for a null object, an object
 * with no "id" key, or an id that is not positive. load copies each known key into its matching
 * field.
 */
package com.fenvaza.mallcomm.model;

import androidx.annotation.NonNull;

import com.fenvaza.mallcomm.Helpers.JsonHelper;

import org.json.JSONObject;

public class ContentItem {

	public static ContentItem fromJson(JSONObject data) {
		if (data == null || !data.has("id"))
			return null;

		final ContentItem result = new ContentItem();

		result.load(data);

		if (result.isValid())
			return result;

		return null;
	}


	public int id;
	public int analyticsId;
	public int categoryId;
	public String categoryType;
	public String title;
	public String subtitle;
	public String content;
	public String tags;
	public int deleted;
	public String image;
	public String thumbnail;
	public String file;
	public String publishDate;
	public String createdDate;
	public String modifiedDate;
	public String startDate;
	public String endDate;
	public String lastViewedAt;
	public int numberOfViews;
	public String buttonNo;
	public String buttonYes;
	public String buttonNoResponse;
	public String buttonYesResponse;
	public int templateId;
	public int ticketId;
	public int important;
	public int showItemAge;
	public String age;
	public String rowColour;
	public int pinned;

	public boolean isValid() {
		return id > 0;
	}

	/**
	 * Most keys fall back to the field's current value, so calling load again with a partial
	 * object changes only the keys it contains. A null object, or one with no "id", leaves the
	 * item unchanged.
	 */
	public void load(@NonNull final JSONObject data) {
		if (data == null || !data.has("id"))
			return;

		// id falls back to 0 rather than to its current value.
		id = JsonHelper.getIntOr(data, "id", 0);
		analyticsId = JsonHelper.getIntOr(data, "analyticsid", analyticsId);
		// category_id takes precedence and categoryid is read only as the fallback; the current
		// value is kept when neither key is present.
		categoryId = JsonHelper.getIntOr(data, "category_id", JsonHelper.getIntOr(data, "categoryid", categoryId));
		categoryType = JsonHelper.getStringOr(data, "category_type", categoryType);
		title = JsonHelper.getStringOr(data, "title", title);
		subtitle = JsonHelper.getStringOr(data, "subtitle", subtitle);
		content = JsonHelper.getStringOr(data, "content", content);
		tags = JsonHelper.getStringOr(data, "tags", tags);
		deleted = JsonHelper.getIntOr(data, "deleted", deleted);
		image = JsonHelper.getStringOr(data, "image", image);
		thumbnail = JsonHelper.getStringOr(data, "thumbnail", thumbnail);
		file = JsonHelper.getStringOr(data, "file", file);
		publishDate = JsonHelper.getStringOr(data, "publishdate", publishDate);
		createdDate = JsonHelper.getStringOr(data, "createddate", createdDate);
		modifiedDate = JsonHelper.getStringOr(data, "modifieddate", modifiedDate);
		startDate = JsonHelper.getStringOr(data, "startdate", startDate);
		endDate = JsonHelper.getStringOr(data, "enddate", endDate);

		// a zero publish date falls back to the modified date
		if ("0000-00-00 00:00:00".equals(publishDate))
			publishDate = modifiedDate;

		lastViewedAt = JsonHelper.getStringOr(data, "last_viewed_at", lastViewedAt);
		numberOfViews = JsonHelper.getIntOr(data, "number_of_views", numberOfViews);
		buttonNo = JsonHelper.getStringOr(data, "button_no", buttonNo);
		buttonYes = JsonHelper.getStringOr(data, "button_yes", buttonYes);
		buttonNoResponse = JsonHelper.getStringOr(data, "button_no_response", buttonNoResponse);
		buttonYesResponse = JsonHelper.getStringOr(data, "button_yes_response", buttonYesResponse);
		templateId = JsonHelper.getIntOr(data, "templateid", templateId);
		ticketId = JsonHelper.getIntOr(data, "ticketid", ticketId);
		important = JsonHelper.getIntOr(data, "important", important);
		showItemAge = JsonHelper.getIntOr(data, "show_item_age", showItemAge);
		age = JsonHelper.getStringOr(data, "age", age);
		// This key is in camel case, unlike the other keys read here.
		rowColour = JsonHelper.getStringOr(data, "rowColour", rowColour);
		// pinned also falls back to 0, so a reload without this key unpins the item.
		pinned = JsonHelper.getIntOr(data, "pinned", 0);
	}
}
