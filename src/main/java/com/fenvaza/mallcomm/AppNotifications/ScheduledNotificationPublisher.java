package com.fenvaza.mallcomm.AppNotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.time.Timestamp;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives both scheduled-alarm broadcasts and ACTION_TIME_CHANGED. Each tag has at most one
 * pending alarm.
 */
public class ScheduledNotificationPublisher extends BroadcastReceiver {
    public static String notificationIdExtra = "notification_id";
    public static String notificationTagExtra = "notification_tag";
    public static String notificationExtra = "notification";
    /**
     * Tag to pending notification, kept in memory only. Every access synchronizes on this map. A
     * cancelled tag stays with a null value, and a broadcast for it is dropped in onReceive; a tag
     * absent here was scheduled by an earlier process of the app, and its broadcast still posts.
     */
    private static final Map<String, ScheduledNotification> scheduledNotifications = new HashMap<>();

    static void cancelScheduled(ScheduledNotification sn){
        AlarmManager alarmManager = (AlarmManager) MallcommApplication.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
        if( null != alarmManager) {
            synchronized (scheduledNotifications) {
                alarmManager.cancel(sn.getPendingIntent());
                scheduledNotifications.put(sn.getTag(), null);
            }
        }
    }
    private void rescheduleAll(){
        AlarmManager alarmManager = (AlarmManager) MallcommApplication.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
        if( null != alarmManager) {
            synchronized (scheduledNotifications) {
                for (ScheduledNotification sn : scheduledNotifications.values()) {
                    // Alarms are re-armed at the same wall-clock millis after a clock change.
                    if (null != sn) AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, sn.getSchedule().getMillis(),
                            sn.getPendingIntent());
                }
            }
        }
    }

    public static ScheduledNotification schedule(String tag, Notification notification, Timestamp when,
                                                 NotificationListener listener){
        Context ctx = MallcommApplication.getAppContext();
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // An empty tag returns null, and so does a missing AlarmManager, so callers must handle
        // null.
        if( tag.isEmpty() || null == alarmManager )
            return null;

        // The id doubles as the PendingIntent request code, so a fresh id keeps each schedule
        // distinct. A new process counts from 1 again and meets the ids of the alarms an earlier
        // one left: FLAG_UPDATE_CURRENT gives such a PendingIntent the new extras.
        int notificationId = AppNotificationManager.getInstance().nextId();
        Intent notificationIntent = new Intent(ctx, ScheduledNotificationPublisher.class);
        notificationIntent.putExtra(ScheduledNotificationPublisher.notificationTagExtra, tag);
        notificationIntent.putExtra(ScheduledNotificationPublisher.notificationIdExtra, notificationId);
        notificationIntent.putExtra(ScheduledNotificationPublisher.notificationExtra, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        synchronized (scheduledNotifications) {
            ScheduledNotification existing = scheduledNotifications.get(tag);
            // Re-scheduling a tag cancels the old alarm first. cancelScheduled takes the same lock
            // again, which Java monitors allow.
            if (null != existing)
                cancelScheduled(existing);
            ScheduledNotification sn =
                    new ScheduledNotification(tag, notification, when, listener, pendingIntent);

            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, when.getMillis(), pendingIntent);
            scheduledNotifications.put(tag, sn);
            return sn;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if( Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ) {
            Logger.debug("Notification", "ACTION_TIME_CHANGED - rescheduleAll");
            rescheduleAll();
            return;
        }
        Logger.debug("Notification", "sendNotification");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = intent.getParcelableExtra(notificationExtra);
        int notificationId = intent.getIntExtra(notificationIdExtra, 0);
        String tag = intent.getStringExtra(notificationTagExtra);

        // An id of 0 means the extra was missing, since ids start at 1.
        if( null == notification || notificationId == 0 || tag.isEmpty() )
            return;

        synchronized (scheduledNotifications) {
            ScheduledNotification sn = scheduledNotifications.get(tag);
            // A cancelled tag never shows, even if its broadcast is already in flight. Marking it
            // as cancelled makes each schedule fire once.
            if( null != sn || !scheduledNotifications.containsKey(tag) ) {
                notificationManager.notify(notificationId, notification);
                scheduledNotifications.put(tag, null);
            }
        }
    }
}
