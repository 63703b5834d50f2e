/*
 * Wraps the manager's list of scheduled notifications as a NotificationListener, handed to
 * ScheduledNotificationPublisher.schedule for each notification.
 */
package com.fenvaza.mallcomm.api.managers;

import com.fenvaza.mallcomm.AppNotifications.NotificationListener;

import java.util.List;

public final class NotificationCallback implements NotificationListener {
public final List notifications;
public NotificationCallback(List notifications) {
  this.notifications = notifications;
}
}
