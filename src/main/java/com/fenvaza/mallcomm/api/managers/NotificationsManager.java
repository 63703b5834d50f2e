/*
 * Fetches the notification schedule from the API, turns it into local scheduled notifications, and
 * keeps a daily WorkManager job that repeats the fetch. action is the shared path: both the
 * prefetched task from createTask and NotificationsWorker run it. It replaces the scheduled
 * notifications with those built from the response, then makes sure the periodic worker is queued.
 * mScheduled holds the tokens of the pending notifications so the next reschedule or reset can
 * cancel them. A non-null mScheduleConfig marks that this instance has queued the worker.
 */
package com.fenvaza.mallcomm.api.managers;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenvaza.mallcomm.AppNotifications.NotificationChannelHelper;
import com.fenvaza.mallcomm.AppNotifications.ScheduledNotification;
import com.fenvaza.mallcomm.AppNotifications.ScheduledNotificationPublisher;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.api.model.entities.push.PushNotification;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;
import com.fenvaza.mallcomm.text.StringUtils;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.time.ClockTime;
import com.fenvaza.mallcomm.time.Duration;
import com.fenvaza.mallcomm.time.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationsManager extends ManagerBase {

    // region Static Members

    private static boolean sLoggingEnabled = AppHelper.isDebug();

    private static void logDebug(String message) {
        if (sLoggingEnabled)
            Logger.debug("NotificationsManager", message);
    }

    // endregion Static Members


    private final List<ScheduledNotification> mScheduled = new ArrayList<>();
    private ScheduleConfig mScheduleConfig;


    // region Schedule & Action

    /**
     * Run in background
     * @return ApiResult
     */
    private ApiResult action() {
        try {
            // Returns before the API call and before queuing the worker.
            if (!MallcommApplication.canSync()) {
                // cancelled
                return ResultCode.Cancelled.toResult();
            }

            final ApiResult result = ApiCalls.NotificationApi.getSchedule().await();
            // Only a List result replaces the schedule; on failure the existing notifications
            // stay, but the worker is still queued.
            if (result.isSuccess() && result.getData() != null && result.getData() instanceof List) {
                //noinspection unchecked
                List<PushNotification> pushEntries = (List<PushNotification>)result.getData();
                getInstance().reschedule(pushEntries);
            }

            enqueueWorker();

            return result;
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
            return ResultCode.Unknown.toResult();
        }
    }

    // endregion Schedule & Action


    // region Singleton

    private static class InstanceHolder {
        private static final NotificationsManager sInstance = new NotificationsManager();
    }

    public static NotificationsManager getInstance() {
        return NotificationsManager.InstanceHolder.sInstance;
    }

    // endregion Singleton


    // region Scheduling

    private void cancelScheduled() {
        // Each token is cancelled before the list is cleared, so no notification from the previous
        // schedule still fires.
        for (ScheduledNotification token : mScheduled) {
            token.cancel();
        }

        mScheduled.clear();
    }

    private void scheduleNotification(PushNotification entry, int serial, Timestamp when) {
        logDebug("Schedule: " + StringUtils.padRight(entry.getSchedule().getType().name(), 6) + " - " + when.toString() +
                " - { id: " + entry.getId() + ", title: '" + entry.getTitle() + "', message: '" + entry.getMessage() + "' }");

        DeveloperMode.getInstance().logNotification(entry, serial, when);

        MallcommApplication application = MallcommApplication.getInstance();
        NotificationChannelHelper.getOrCreateChannel(application);
        final Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(application, "");
        builder.setSmallIcon(R.drawable.ic_stat_ic_notification);
        builder.setContentTitle(entry.getTitle());
        builder.setContentText(entry.getMessage());

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(entry.getMessage());
        builder.setStyle(style);

        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        // The shown time is the scheduled time, not the time of posting.
        builder.setWhen(when.getMillis());
        builder.setShowWhen(true);
        builder.setContentIntent(MainActivity.createContentIntent(entry.getLink()));

        Notification notification = builder.build();

        // Id and serial keep each occurrence distinct, e.g. id 42, serial 3 gives
        // "NOTIFICATIONS_MANAGER_42_3".
        String tag = "NOTIFICATIONS_MANAGER_" + entry.getId() + "_" + serial;

        final ScheduledNotification scheduled = ScheduledNotificationPublisher.schedule(tag, notification, when, new NotificationCallback(mScheduled));
        // A null token is not tracked, so it cannot be cancelled later.
        if (scheduled != null) {
            mScheduled.add(scheduled);
        }
    }

    private void scheduleForEntry(Timestamp now, PushNotification entry) {

        Timestamp whenStart = entry.getStartTime();
        // Apply the schedule's time zone
        whenStart = whenStart.toTimeZone(entry.getSchedule().getTimeZone());
        // A start in the past moves on by whole days to its next time of day, so ongoing entries
        // keep their time. A single entry whose time has passed has already fired.
        boolean started = now.isAfter(whenStart);
        if (started) {
            // Start is in the past - its next time of day
            whenStart = whenStart.plus(Duration.of(Duration.between(whenStart, now).convertTo(TimeUnit.DAYS) + 1, TimeUnit.DAYS));
        }

        // An epoch end time means the entry has no end, as the isEpoch checks below treat it.
        Timestamp whenEnd = entry.getEndTime();

        switch (entry.getSchedule().getType()) {
            case single:
                // A single entry fires once, only if its start is still ahead and before any end.
                if (!started && (whenStart.isBefore(whenEnd) || whenEnd.isEpoch())) {
                    scheduleNotification(entry, 0, whenStart);
                }
                break;

            case daily:
                // Schedules up to 7 occurrences from the start; the serial grows only for
                // scheduled ones, so tags stay contiguous from 0.
                for (int serial = 0, days = 0; days < 7; ++days) {
                    Timestamp when = whenStart.plus(Duration.of(days, TimeUnit.DAYS));
                    if (when.isBefore(whenEnd) || whenEnd.isEpoch()) {
                        scheduleNotification(entry, serial++, when);
                    }
                }
                break;

            case weekly:
                // Same 7-day window, keeping only days the schedule includes, so there is at most
                // one occurrence per included weekday.
                for (int serial = 0, days = 0; days < 7; ++days) {
                    Timestamp when = whenStart.plus(Duration.of(days, TimeUnit.DAYS));
                    if ((when.isBefore(whenEnd) || whenEnd.isEpoch()) &&
                            entry.getSchedule().includesDay(when.dayOfWeek())) {

                        scheduleNotification(entry, serial++, when);
                    }
                }
                break;
        }
    } // scheduleForEntry

    // endregion Scheduling


    // region Repeated Work

    private void enqueueWorker() {
        WorkManager workManager = WorkManager.getInstance(MallcommApplication.getInstance());

        // The queue is checked only after this instance has queued the worker once; the first call
        // in a process always queues again with REPLACE, and so does a failed query.
        if (mScheduleConfig != null) {
            try {
                List<WorkInfo> workInfoList = workManager.getWorkInfosForUniqueWork("NOTIFICATIONS_WORKER").get();
                if (workInfoList.size() > 0) {
                    logDebug("Already scheduled: " + workInfoList.get(0).toString());
                    return;
                }
            }
            catch (Exception e) {
                MallcommApplication.reportException(e);
            }
        }


        mScheduleConfig = new ScheduleConfig();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();


        Timestamp now = Timestamp.now();
        Timestamp at = now.nextAtLocalTime(ClockTime.parse("01:00am"));

        // Delay is the wait until the next local 01:00 plus one hour; at 22:30 that is 2h30 + 1h =
        // 210 minutes.
        Duration delay = Duration.between(now, at).plus(Duration.of(1L, TimeUnit.HOURS));

        // Repeats every 1 interval unit, which ScheduleConfig fixes at one day.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(NotificationsWorker.class, 1L, mScheduleConfig.interval)
            .setInitialDelay(delay.convertTo(TimeUnit.MINUTES), TimeUnit.MINUTES);

        PeriodicWorkRequest workRequest = builder
            .addTag("NOTIFICATIONS_WORKER")
            .setConstraints(constraints)
            .build();
        // REPLACE swaps out any existing work under the same unique name.
        workManager.enqueueUniquePeriodicWork("NOTIFICATIONS_WORKER", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    // endregion Repeated Work


    // region Public Interface

    @Override
    public ResultTask createTask(ResultListener listener) {
        ResultTask task = new ResultTask(() -> action());
        // The task runs action right away instead of waiting for a listener.
        task.prefetch();
        return task;
    }

    /**
     * Cancels all tracked notifications and clears the developer-mode log before scheduling anew;
     * an empty list leaves nothing scheduled.
     */
    private void reschedule(List<?> notifications) {
        cancelScheduled();

        DeveloperMode.getInstance().clearNotifications();

        if (notifications.isEmpty()) {
            return;
        }

        // One "now" is shared by all entries so each is judged against the same instant.
        Timestamp now = Timestamp.now();

        for (Object obj : notifications) {
            // Items that are not PushNotification are skipped.
            if (obj instanceof PushNotification) {
                scheduleForEntry(now, (PushNotification) obj);
            }
        }
    }

    public void reset() {
        reschedule(Collections.emptyList());

        // Unique work is cancelled only when this instance queued it.
        if (mScheduleConfig != null) {
            WorkManager workManager = WorkManager.getInstance(MallcommApplication.getInstance());
            workManager.cancelUniqueWork("NOTIFICATIONS_WORKER");
            mScheduleConfig = null;
        }
    }

    // endregion Public Interface


    // region Worker
    public static class NotificationsWorker extends Worker {

        public NotificationsWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            ApiResult result = NotificationsManager.getInstance().action();
            // Success maps to success and a network issue to retry; everything else, including
            // Cancelled when sync is not allowed, is a failure.
            if (result.isSuccess()) {
                return Result.success();
            }
            else if (result.isNetworkIssue()) {
                return Result.retry();
            }

            return Result.failure();
        }
    }
    // endregion Worker


    // region Constants

    private static class ScheduleConfig {
        /**
         * Combined with the interval of 1 in enqueueWorker, this makes the worker repeat daily.
         */
        final TimeUnit interval = TimeUnit.DAYS;
    }

    // endregion Constants

}
