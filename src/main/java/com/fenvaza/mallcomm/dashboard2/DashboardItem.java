/*
 * Holds one dashboard tile parsed from JSON: text, image and icon URLs, four colours, its
 * DashboardAction, and an inclusive rectangle of grid cells from start to end.
 * DashboardGridManager reads the spans and corners to size and place the tile.
 */
package com.fenvaza.mallcomm.dashboard2;

import android.graphics.Color;

import com.fenvaza.mallcomm.Helpers.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardItem {

    private static String tag = "DashboardItemGridManager";

    String title;
    String imageUrl;
    String iconUrl;
    int iconColor;
    int iconBackgroundColor;
    int backgroundColor;
    int textColor;
    DashboardAction action;
    private int startX;
    private int startY;
    private int endX;
    private int endY;


    public static DashboardItem parse(JSONObject jo) throws JSONException {
        DashboardLog.log(tag, "parseJSON" );

        DashboardItem item = new DashboardItem();

        item.title = JsonHelper.getString(jo, "title" );
        item.imageUrl = JsonHelper.getString(jo, "img");
        item.iconUrl = JsonHelper.getString(jo, "icon");
        // getJSONObject throws JSONException when "colour", "action", "start" or "end" is absent,
        // so the whole item fails to parse; a single missing colour falls back to the default
        // given here.
        JSONObject colour = jo.getJSONObject("colour");
        item.iconColor = JsonHelper.getColorOr(colour, "icon", Color.WHITE);
        item.iconBackgroundColor = JsonHelper.getColorOr(colour, "icon_background", Color.BLACK);
        item.backgroundColor = JsonHelper.getColorOr(colour, "background", Color.LTGRAY);
        item.textColor = JsonHelper.getColorOr(colour, "text", Color.BLACK);
        // Delegates to DashboardAction.parse, which chooses the action subclass from the nested
        // "type".
        item.action = DashboardAction.parse(jo.getJSONObject("action"));

        JSONObject start = jo.getJSONObject("start");
        item.startX = JsonHelper.getInt(start, "x");
        item.startY = JsonHelper.getInt(start, "y");
        JSONObject end = jo.getJSONObject("end");
        item.endX = JsonHelper.getInt(end, "x");
        item.endY = JsonHelper.getInt(end, "y");

        return item;
    }




    public DashboardAction getAction() {
        return action;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    public int getIconBackgroundColor() {
        return iconBackgroundColor;
    }

    public int getIconColor() {
        return iconColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Ends are inclusive, so start y 0 and end y 1 span 2 rows, and equal start and end span 1.
     */
    public int getRowSpan() {
        return this.endY - this.startY+1;
    }

    public int getColumnSpan() {
        return this.endX - this.startX+1;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    /**
     * False for both a null and an empty URL.
     */
    public boolean hasIcon() {
        return iconUrl != null && iconUrl.length() > 0;
    }
}
