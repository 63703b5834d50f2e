/*
 * Holds the display and routing data of one tab or menu entry, read from config JSON and compared
 * by value.
 */
package com.fenvaza.mallcomm.data.model.navigation;

import com.fenvaza.mallcomm.Helpers.JsonHelper;

import org.json.JSONObject;

/**
 * What a tab or menu entry shows: its title, its icon and, for a category screen, the category
 * and stream ids and a url.
 */
public class CategoryInfo {
    public String title = "";
    public String icon = "";
    public String url = "";
    public int categoryId;
    public int streamId;

    public CategoryInfo() {
    }

    public CategoryInfo(String title) {
        this.title = title;
    }

    /**
     * Reads {title, icon, url, category_id, stream_id}; absent keys leave the defaults.
     */
    public static CategoryInfo fromJson(JSONObject json) {
        CategoryInfo info = new CategoryInfo();
        info.title = JsonHelper.getString(json, "title");
        info.icon = JsonHelper.getString(json, "icon");
        info.url = JsonHelper.getString(json, "url");
        // Both spellings of the id key are passed to JsonHelper.getIntFirst, with the underscored
        // one first.
        info.categoryId = JsonHelper.getIntFirst(json, "category_id", "categoryid");
        info.streamId = JsonHelper.getIntFirst(json, "stream_id", "streamid");
        return info;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryInfo)) return false;
        CategoryInfo other = (CategoryInfo) o;
        // All five fields take part, so two entries with the same title but a different url are
        // not equal.
        return categoryId == other.categoryId && streamId == other.streamId
                && title.equals(other.title) && icon.equals(other.icon) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Combines title and category id, both compared in equals, so equal objects hash alike;
        // e.g. title "A" (hash 65) and id 2 give 65*31+2 = 2017.
        return title.hashCode() * 31 + categoryId;
    }
}
