/*
 * Posts app notifications built from push payloads and routes taps on them back into MainActivity.
 * postNotification sorts a NotificationPayload into stream-scoped, category-only, global or none
 * of these. Stream-scoped entries are kept in an in-memory list, newest first, and shown as one
 * notification or, from two entries on, as a single inbox-style summary; other kinds are posted on
 * their own. createContentIntent copies the payload into the tap intent's extras, and
 * handleOpenIntent reads them back through readFromBundle to decide where to navigate. The
 * singleton's id counter and entry list are shared state, and ScheduledNotificationPublisher also
 * draws ids through nextId.
 */
package com.fenvaza.mallcomm.AppNotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.fenvaza.mallcomm.text.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class AppNotificationManager {

    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * one counter and one entry list.
     */
    private static AppNotificationManager instance = new AppNotificationManager();
    /**
     * Starts at 1 and is incremented on each use, which keeps entry ids apart from id 0, the id
     * the summary notification is posted under.
     */
    private int idCounter = 1;

    /**
     * Stream-scoped entries in recency order: index 0 is the newest, and postNotification checks
     * its id against the status bar.
     */
    private ArrayList<NotificationEntry> notifications = new ArrayList<>();

    private AppNotificationManager(){}

    /**
     * Finds the entry with the same stream and category and moves it to the front so the list
     * stays in recency order; the caller then swaps in the new payload. A payload with both ids
     * zero matches nothing.
     */
    private NotificationEntry findExisting(NotificationPayload payload){
        if( payload.streamId == 0 && payload.categoryId == 0 ) {
            return null;
        }
        for(int i = 0;i < notifications.size();++i){
            NotificationEntry ne = notifications.get(i);
            if( payload.streamId == ne.payload.streamId && payload.categoryId == ne.payload.categoryId ){
                notifications.remove(i);
                notifications.add(0, ne);
                return ne;
            }
        }
        return null;
    }

    public static AppNotificationManager getInstance(){
        return instance;
    }

    /**
     * Uses the notification id as request code, so each notification keeps its own PendingIntent,
     * while FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
     */
    public static PendingIntent createContentIntent(Context ctx, int size, NotificationEntry ne) {
        Intent intent;
        if( ne.isStreamScoped() ) {
            intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("NotificationId", ne.notificationId);
            intent.putExtra("Title", ne.payload.title);
            intent.putExtra("CategoryId", ne.payload.categoryId);
            intent.putExtra("StreamId", ne.payload.streamId);
            intent.putExtra("PushData", ne.payload.pushData);
            intent.putExtra("AppAlert", ne.payload.appAlert);
            return PendingIntent.getActivity(ctx, ne.notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else if( ne.isCategoryOnly() || ne.isGlobal() ){
            intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("NotificationId", ne.notificationId);
            intent.putExtra("Title", ne.payload.title);
            intent.putExtra("CategoryId", ne.isCategoryOnly() ? ne.payload.categoryId : 0);
            intent.putExtra("PushData", ne.payload.pushData);
            intent.putExtra("AppAlert", ne.payload.appAlert);
            return PendingIntent.getActivity(ctx, ne.notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            // Reached when the category is 0 and the payload is no app alert. No Title or ids are
            // put, so readFromBundle keeps its defaults and none of handleOpenIntent's branches
            // match.
            intent = new Intent(ctx, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("NotificationId", ne.notificationId);
            intent.putExtra("PushData", ne.payload.pushData);
            intent.putExtra("AppAlert", ne.payload.appAlert);
            return PendingIntent.getActivity(ctx, ne.notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }

    /**
     * Shows a single notification with the entry's title and message.
     */
    private void showNotification(Context ctx, NotificationManagerCompat notificationManager,
                                  PendingIntent intent, NotificationEntry ne) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id given here is the one NotificationChannelHelper registers.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "");
        mBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(ne.payload.title)
        ;
        // Big-text style lets the expanded notification show the whole message, while the content
        // text is the collapsed line.
        NotificationCompat.BigTextStyle ts = new NotificationCompat.BigTextStyle();
        ts.bigText(ne.payload.message);
        mBuilder.setStyle(ts);
        mBuilder.setContentText(ne.payload.message);
        // Auto-cancel removes the notification when tapped. Notifying under the entry's id
        // replaces any earlier notification with that id.
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(soundUri);

        mBuilder.setContentIntent(intent);
        notificationManager.notify(ne.notificationId, mBuilder.build());
    }

    /**
     * Draws on the same counter that postNotification uses, so scheduled notifications and posted
     * entries get different ids within one process.
     */
    public int nextId(){
        return idCounter++;
    }

    /**
     * Acts only when the intent carries NotificationId, which every content intent from
     * createContentIntent does, and the activity is a MainActivity.
     */
    public void handleOpenIntent(Activity activity, Intent intent){
        try {
            Bundle extras = intent.getExtras();
            if( null != extras && extras.containsKey("NotificationId") && activity instanceof MainActivity  ) {
                MainActivity ma = (MainActivity)activity;

                NotificationPayload payload = new NotificationPayload();
                payload.readFromBundle(extras);

                // App alerts are tested first because isGlobal is also true for them; if tested
                // later they would reach the recreate branch.
                if( payload.isAppAlert() ){
                    NavigationManager.getInstance().selectDashboard();
                    TaskScheduler.runTask(TaskScheduler.TaskType.AppAlertsTask,
                            activity);

                } else if (payload.isStreamScoped()) {
                    // Opening the single or summary notification closes it, so its entries are read.
                    notifications.clear();
                    NavigationTarget target = NavigationManager.getInstance().selectDashboard();
                    AppHelper.openItem(payload.title, payload.streamId, target);
                } else if (payload.isCategoryOnly()) {
                    NavigationTarget target = NavigationManager.getInstance().selectDashboard();
                    AppHelper.openCategoryByIdFrom(ma, payload.title,
                            payload.categoryId, target, payload.pushData);
                } else if (payload.isGlobal()) {
                    // Reached for a negative category id: the activity is rebuilt rather than
                    // navigated.
                    ma.recreate();
                }
            }
        } catch (Exception ex){
            // Any failure while reading extras or navigating is reported here and not rethrown to
            // the caller.
            MallcommApplication.reportException(ex);
        }
    }


    public void postNotification(Context ctx, NotificationPayload np){
        // A payload with no title is dropped without posting anything.
        if( org.apache.commons.lang3.StringUtils.isEmpty(np.title) ){
            return;
        }
        // The channel must exist before notify on Android 8 and later; the helper caches it after
        // the first call.
        NotificationChannelHelper.getOrCreateChannel(ctx);
        Logger.debug("Notification","sendNotification");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);

        if( np.isStreamScoped() ) {
            // Entries whose notification was opened or dismissed no longer show: they are read.
            if( !notifications.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // getActiveNotifications needs API 23, so on older versions the list is not pruned
                // here. Id 0 is the summary, and the first entry is the newest single
                // notification.
                boolean showing = false;
                for( StatusBarNotification sbn : ctx.getSystemService(NotificationManager.class).getActiveNotifications() )
                    showing |= sbn.getId() == 0 || sbn.getId() == notifications.get(0).notificationId;
                if( !showing ) notifications.clear();
            }
            NotificationEntry ne = findExisting(np);
            if( null == ne ) {
                // A new stream gets the next id and goes to the front. An update keeps its id, so
                // its notification is replaced in place.
                ne = new NotificationEntry(idCounter++, np);
                notifications.add(0, ne);
            } else {
                ne.payload = np;
            }
            // Example: a first message for stream 9 makes size 1 and shows one notification. A
            // message for stream 12 makes size 2, cancels stream 9's single and shows the summary.
            // Another for stream 9 keeps size 2 and refreshes the summary.
            int size = notifications.size();
            // The tap intent is always the newest entry's, so tapping the summary opens the stream
            // of the latest message.
            PendingIntent intent = createContentIntent(ctx, size, ne);
            Logger.debug("MyNotificationManager", "notificationId:"+ne.notificationId+", id:"+np.streamId+", categoryid:"+np.categoryId);
            if( size == 1 ){
                showNotification(ctx, notificationManager, intent, ne);
            } else {
                // Sets up a summary notification listing all entries in inbox style.
                if( size == 2 ){
                    // At exactly two entries the older one was shown on its own, so it is
                    // cancelled before the summary takes over. At larger sizes the newer entries
                    // were only ever part of the summary.
                    Logger.debug("MyNotificationManager", "cancel:"+notifications.get(1).notificationId);
                    notificationManager.cancel(notifications.get(1).notificationId);
                }
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // One line per entry, newest first, as title and message.
                for(NotificationEntry e:notifications){
                    inboxStyle.addLine(e.payload.title+ ": " + e.payload.message);
                }
                String name = ctx.getString(R.string.app_name);
                inboxStyle.setBigContentTitle( name );
                inboxStyle.setSummaryText( ctx.getString(R.string.notifcations_more_details) );

                // The ?1 placeholder in the unread string takes the entry count, for example 3 for
                // three entries.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "")
                        .setContentTitle(name)
                        .setContentText(ctx.getString(R.string.notification_N_unread).replace("?1",String.valueOf(size)))
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setStyle(inboxStyle)
                        .setContentIntent(intent)
                        .setGroupSummary(true)
                        .setAutoCancel(true);

                // The fixed id 0 makes each post replace the one summary instead of adding
                // another.
                notificationManager.notify(0 /* ID of notification */, mBuilder.build());
            }
        } else {
            // Non-stream payloads are not kept in the list and each takes a fresh id, so they do
            // not replace one another or the summary.
            NotificationEntry ne = new NotificationEntry(idCounter++, np);
            showNotification(ctx, notificationManager, createContentIntent(ctx, 1, ne), ne);
        }
    }

    /**
     * Plain data parsed from a push map or read back from intent extras. At most one of
     * stream-scoped, category-only and global holds; a payload with category 0 and no alert is
     * none of them.
     */
    public static class NotificationPayload {
        public String title = "";
        public String message = "";
        public int streamId = 0;
        public int categoryId = 0;
        public String pushData = "";
        public int badgeIncrement = 0;
        public boolean appAlert = false;

        public boolean isAppAlert() {
            return appAlert;
        }

        public boolean isCategoryOnly(){
            // Examples: category 5 with stream 0 is category-only, category 5 with stream 9 is
            // stream-scoped, and category -1 or any alert is global.
            return categoryId > 0 && streamId <= 0 && !appAlert;
        }
        public boolean isGlobal(){
            return appAlert || categoryId < 0;
        }
        public boolean isStreamScoped(){
            return categoryId > 0 && streamId > 0 && !appAlert;
        }

        /**
         * Reads back the extras that createContentIntent put. An absent key leaves the field's
         * default, and a null string becomes empty; the message is not in the extras, so it stays
         * empty.
         */
        void readFromBundle(Bundle extras){
            if( extras.containsKey("PushData")) {
                String value = extras.getString("PushData");
                pushData = null == value ? "" : value;
            }
            if( extras.containsKey("StreamId"))
                streamId = extras.getInt("StreamId");
            if( extras.containsKey("CategoryId") )
                categoryId = extras.getInt("CategoryId");
            if( extras.containsKey("Title") ) {
                String value = extras.getString("Title");
                title = null == value ? "" : value;
            }
            if( extras.containsKey("AppAlert") )
                appAlert = extras.getBoolean("AppAlert", false);

        }
        /**
         * A key that is absent leaves the earlier value. The category key supplies the title.
         */
        public void parseFromPushMap(Map<String,String> data){
            if (data.containsKey("category")) {
                title = StringUtils.orDefault(data.get("category"), "");
            }
            if (data.containsKey("message")) {
                message = StringUtils.orDefault(data.get("message"), "");
            }
            if (data.containsKey("badge_increment")) {
                try
                {
                    // A badge value that fails to parse becomes 0 and does not abort the rest of
                    // the parse.
                    badgeIncrement = Integer.parseInt(StringUtils.orDefault(data.get("badge_increment"), "0"));
                }
                catch (Exception ex)
                {
                    badgeIncrement = 0;
                }
            }
            if (data.containsKey("push_data")) {
                pushData = StringUtils.orDefault(data.get("push_data"),"");
            }
            // The id key sets streamId first, and streamid, or else stream_id, then overrides it.
            // A failed parse in that second step resets streamId to 0 even if id parsed, so id 7
            // with stream_id x gives 0.
            if (data.containsKey("id")) {
                try
                {
                    streamId = Integer.parseInt(StringUtils.orDefault(data.get("id"), "0"));
                }
                catch (Exception ex)
                {
                    streamId = 0;
                }
            }
            try
            {
                if (data.containsKey("streamid"))
                {
                    streamId = Integer.parseInt(StringUtils.orDefault(data.get("streamid"), "0"));
                }
                else if (data.containsKey("stream_id"))
                {
                    streamId = Integer.parseInt(StringUtils.orDefault(data.get("stream_id"), "0"));
                }
            }
            catch (Exception ex)
            {
                streamId = 0;
            }
            try
            {
                // categoryid takes precedence over category_id when both are present.
                if (data.containsKey("categoryid"))
                {
                    categoryId = Integer.parseInt(StringUtils.orDefault(data.get("categoryid"), "0"));
                }
                else if (data.containsKey("category_id"))
                {
                    categoryId = Integer.parseInt(StringUtils.orDefault(data.get("category_id"), "0"));
                }
            }
            catch (Exception ex)
            {
                categoryId = 0;
            }
            if( data.containsKey("source") ){
                // Any source other than appalert clears the alert flag.
                appAlert = "appalert".equals(data.get("source"));
            }

        }
    }
    /**
     * Pairs a payload with the notification id it is posted under. The id stays fixed, while the
     * payload is replaced on each update of the same stream.
     */
    public static class NotificationEntry {
        final int notificationId;
        NotificationPayload payload;

        NotificationEntry(int notificationId, NotificationPayload payload){
            this.notificationId = notificationId;
            this.payload = payload;
        }

        public boolean isCategoryOnly(){
            return payload.isCategoryOnly();
        }
        public boolean isGlobal(){
            return  payload.isGlobal();
        }
        public boolean isStreamScoped(){
            return payload.isStreamScoped();
        }
    }

}
