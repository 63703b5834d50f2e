/*
 * Parses a dashboard tile's action JSON into a DashboardAction whose ApiPath decides where the
 * tile navigates. parse picks a subclass by the "type" string: NotificationsAction carries a count
 * and a page-turn delay, and PickedAction carries category and stream ids. Any other type becomes
 * a plain action through ApiPath.fromString. open always navigates through the DASHBOARD_PLUS
 * navigation target.
 */
package com.fenvaza.mallcomm.dashboard2;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;

import java.util.ArrayList;

import org.json.JSONObject;

public class DashboardAction {

    protected ApiPath type;

    public static DashboardAction parse(JSONObject actionJson) {
        DashboardLog.log("DashboardAction", "parseJSON" );

        String type = JsonHelper.getString(actionJson, "type");

        DashboardAction dashboardItemAction;
        switch (type) {
            case "NOTIFICATIONS":
                NotificationsAction notificationsAction = new NotificationsAction();
                // Defaults are three notifications, turning pages every 5000 ms.
                notificationsAction.count = JsonHelper.getIntOr(actionJson, "count", 3 );
                notificationsAction.pageTurnDelayMillis = JsonHelper.getIntOr(actionJson, "page_turn_delay_millis", 5000);
                dashboardItemAction = notificationsAction;
                break;
            case "PICKED":
                PickedAction pickedAction = new PickedAction();
                // Reads "category_id", falls back to "categoryid", and then to 0.
                pickedAction.categoryId =  JsonHelper.getIntOr(actionJson, "category_id", JsonHelper.getIntOr(actionJson, "categoryid", 0));
                pickedAction.streamId = JsonHelper.getInt(actionJson, "stream_id");
                dashboardItemAction = pickedAction;
                break;
            default:
                dashboardItemAction = new DashboardAction(ApiPath.fromString(type));
        }

        return  dashboardItemAction;
    }

    /**
     * Private, so instances come only from parse and the nested subclasses.
     */
    private DashboardAction(ApiPath type) {
        super();
        this.type = type;
    }


    public boolean open(String path) {
        NavigationTarget navigationTarget = ApiPath.DASHBOARD_PLUS.getNavigationTarget();
        // The plain action passes 0 for both ids; PickedAction overrides this to pass its own
        // category and stream ids.
        return type.openTarget(navigationTarget, path, 0, 0);
    }


    public static class NotificationsAction extends DashboardAction {

        int count;
        int pageTurnDelayMillis;
        /**
         * Null until setItems is called with loaded notifications.
         */
        ArrayList<DashboardNotification> items = null;

        NotificationsAction() {
            super(ApiPath.NOTIFICATIONS);
        }

        /**
         * A delay of zero or less turns automatic page turning off.
         */
        public boolean hasPageTurn() { return pageTurnDelayMillis > 0; }
        public int getCount() { return count; }
        public ArrayList<DashboardNotification> getItems() { return items; }

        public int getPageTurnDelayMillis() {
            return pageTurnDelayMillis;
        }

        public void setItems(ArrayList<DashboardNotification> items) {
            this.items = items;
        }
    }

    public static class PickedAction extends DashboardAction {

        int categoryId;
        int streamId;

        PickedAction() {
            super(ApiPath.PICKED);
        }

        @Override
        public boolean open(String path) {
            DashboardLog.log("DashboardAction", "Picked.open" );
            NavigationTarget navigationTarget = ApiPath.DASHBOARD_PLUS.getNavigationTarget();
            return type.openTarget(navigationTarget, path, categoryId, streamId);
        }
    }
}
