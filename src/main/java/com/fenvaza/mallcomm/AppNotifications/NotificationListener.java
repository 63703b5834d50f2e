package com.fenvaza.mallcomm.AppNotifications;

/**
 * Handed to ScheduledNotificationPublisher.schedule with each scheduled notification, by the one
 * that scheduled it.
 */
public interface NotificationListener {
}
