/*
 * Loads dashboard notifications off the main thread. start runs a task on AsyncTask's thread pool,
 * and doInBackground asks the server for the first page of notifications. It then reads up to
 * limit current streams from the database and wraps each one as a DashboardNotification. The
 * listener hears onStarted before the work and onLoaded with the list after it, both on the main
 * thread.
 */
package com.fenvaza.mallcomm.dashboard2;

import android.os.AsyncTask;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.feed.NotificationsFragment;

import java.util.ArrayList;

public class NotificationsTask extends AsyncTask<String, Void, ArrayList<DashboardNotification>>{

    private NotificationsListener listener;
    private int limit;


    private NotificationsTask(NotificationsListener listener, int limit) {
        super();
        this.listener = listener;
        this.limit = limit;
    }

    private ArrayList<DashboardNotification> loadNotifications() {
        ArrayList<DBStream> dbStreams = DBStream.findCurrent(this.limit);
        ArrayList<DashboardNotification> notifications = new ArrayList<>();
        // A stream that fails to convert is reported and left out; the remaining streams still
        // load.
        for (int i=0; i < dbStreams.size(); i++) {
            try {
                DBStream dbStream = dbStreams.get(i);
                DashboardNotification notification = new DashboardNotification(dbStream);
                notifications.add(notification);
            } catch (Exception e) {
                MallcommApplication.reportException(e);
            }
        }

        return notifications;
    }

    public static void start(NotificationsListener listener, int limit) {
        DashboardLog.log("GetDashboardNotificationsTask", "run" );

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them.
        new NotificationsTask(listener, limit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected ArrayList<DashboardNotification> doInBackground(String... strings) {
        Logger.debug("GetDashboardNotificationsTask", "doInBackground");

        try {
            int page = 0;
            ApiResult result = NotificationsFragment.fetchNotifications(page);
            // The fetch result only decides whether the database is read: success, a network issue
            // or an exception all return the stored streams, while any other failure returns an
            // empty list.
            if (result.isSuccess()) {
                return loadNotifications();
            }
            if (result.isNetworkIssue()) {
                // fall back to the last known set from the database
                return loadNotifications();
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
            return loadNotifications();
        }

        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(ArrayList<DashboardNotification> output) {
        Logger.debug("GetDashboardNotificationsTask", "onPostExecute");
        this.listener.onLoaded(output);
    }

    public interface NotificationsListener {
        void onStarted();
        void onLoaded(ArrayList<DashboardNotification> output);
    }


    @Override
    protected void onPreExecute() {
        Logger.debug("GetDashboardNotificationsTask", "onPreExecute");
        this.listener.onStarted();
    }
}
