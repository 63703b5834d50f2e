/*
 * Turns alert JSON from the server into Alert objects whose package-visible fields AlertsTask
 * reads to build and act on a dialog. fromJson maps one object, reading a missing id or type as 0,
 * and listFromJson applies it to each array entry.
 */
package com.fenvaza.mallcomm.alerts;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.ContentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alert {
    int alertId;
    String title;
    String content;
    String imageUrl;
    boolean isImage;
    String cancelButton;
    String actionButton;
    int typeId;

    Category category;
    ContentItem stream;

    public static Alert fromJson(JSONObject json) {
        Alert result = new Alert();
        result.alertId = JsonHelper.getIntOr(json, "id", 0);
        result.title = JsonHelper.getString(json, "title");
        result.content = JsonHelper.getString(json, "content");
        result.imageUrl = JsonHelper.getString(json, "image");
        // Only the number 1 sets the image flag; any other value leaves it false.
        result.isImage = JsonHelper.getInt(json, "isImage") == 1;
        result.cancelButton = JsonHelper.getString(json, "button_cancel");
        result.actionButton = JsonHelper.getString(json, "button_action");
        // typeId picks the positive button's action in AlertsTask; the default 0 matches none of
        // its cases.
        result.typeId = JsonHelper.getIntOr(json, "typeid", 0);
        result.category = Category.fromJson(JsonHelper.getJsonObjectOrNull(json, "category"));
        result.stream = ContentItem.fromJson(JsonHelper.getJsonObjectOrNull(json, "stream"));
        return result;
    }

    public static List<Alert> listFromJson(JSONArray json) {
        int size = json.length();
        List<Alert> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            try {
                Alert item = Alert.fromJson(json.getJSONObject(i));
                if (item != null) {
                    result.add(item);
                }
            } catch (Exception e) {
                // A bad entry is reported and skipped, so the list can be shorter than the array
                // while the rest keep their order.
                MallcommApplication.reportException(e);
            }
        }
        return result;
    }
}
