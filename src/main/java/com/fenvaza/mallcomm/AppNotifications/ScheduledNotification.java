/*
 * Holds one notification scheduled by ScheduledNotificationPublisher: its tag, the time it fires
 * and the broadcast PendingIntent that the alarm was set with.
 */
package com.fenvaza.mallcomm.AppNotifications;

import android.app.Notification;
import android.app.PendingIntent;

import com.fenvaza.mallcomm.time.Timestamp;

public class ScheduledNotification {
    private final Notification notification;
    private final Timestamp schedule;
    private final PendingIntent pendingIntent;
    private final String tag;

    ScheduledNotification(String tag, Notification notification, Timestamp when,
                          NotificationListener listener, PendingIntent pendingIntent){
        this.tag = tag;
        this.notification = notification;
        this.schedule = when;
        this.pendingIntent = pendingIntent;
    }

    /**
     * Cancels the alarm and marks the tag as cancelled, so a broadcast already in flight is
     * dropped.
     */
    public void cancel(){
        ScheduledNotificationPublisher.cancelScheduled(this);
    }

    public PendingIntent getPendingIntent() { return pendingIntent; }

    public String getTag() {
        return tag;
    }

    public Timestamp getSchedule(){
        return schedule;
    }
}
