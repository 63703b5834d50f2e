/*
 * Checks local notification scheduling. After login, the schedule from notifications/schedule
 * becomes alarms, one per firing. Each alarm is a broadcast to ScheduledNotificationPublisher
 * carrying the notification, notification_id, and a tag that starts NOTIFICATIONS_MANAGER_ plus
 * the entry id. A unique work named NOTIFICATIONS_WORKER is also queued. Tests read alarms from
 * the shadow alarm manager and pick entries by tag prefix. Reflection reaches two fields: the
 * publisher's static registry, cleared to act as a new process, and the manager's idCounter, reset
 * to reuse an alarm number.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager;
import com.fenvaza.mallcomm.AppNotifications.ScheduledNotificationPublisher;
import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.WebViewActivity;

import com.fenvaza.mallcomm.time.DayOfWeek;
import com.fenvaza.mallcomm.time.Duration;
import com.fenvaza.mallcomm.time.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScheduleTest extends AppTest {

    /**
     * The alarms currently set in the shadow alarm manager.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) MallcommApplication.getInstance().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Blocks on the WorkManager future and turns any failure into a test failure.
     */
    private static List<WorkInfo> worker() {
        try {
            return WorkManager.getInstance(MallcommApplication.getInstance()).getWorkInfosForUniqueWork("NOTIFICATIONS_WORKER").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Job 45: the schedule of notifications/schedule arms alarms for the next 7 days, and the daily worker is queued. */
    @Test
    public void scheduleFromServerArmsAlarms() throws Exception {
        // The start-up provider of the manifest, which Robolectric does not run by itself.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.fenvaza.mallcomm.oneview.androidx-startup");
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // daily: 7 days; weekly on Monday: 1; single in 2099: 1; daily that ended: none.
        waitFor(() -> alarms().size() == 9);
        // WorkManager is initialised by the start-up provider set up above. ENQUEUED means the
        // worker waits for its next run.
        waitFor(() -> worker().size() == 1 && worker().get(0).getState() == WorkInfo.State.ENQUEUED);

        // A tap on the weekly rota notification opens its category.
        Notification rota = null;
        Intent fired = null;
        // Entry 2 is the weekly one. Its alarm's broadcast holds the notification to tap, and that
        // broadcast is kept so it can be fired by hand.
        for (ScheduledAlarm alarm : alarms()) {
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            if (broadcast.getStringExtra("notification_tag").startsWith("NOTIFICATIONS_MANAGER_2_")) rota = (fired = broadcast).getParcelableExtra("notification");
        }
        // Replays the notification's content intent into a new main screen, as a tap does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(rota.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(26, opened.getIntExtra("categoryid", 0));

        // The alarm fires after the app's process was restarted, its registry empty: it still posts.
        Field registry = ScheduledNotificationPublisher.class.getDeclaredField("scheduledNotifications");
        // The registry is a static map, so clearing it drops everything this process recorded, as
        // a restart would.
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).clear();
        // Calling onReceive directly with the alarm's intent must post the notification from the
        // extras alone, under notification_id.
        new ScheduledNotificationPublisher().onReceive(main, fired);
        NotificationManager shade = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(shade).getNotification(fired.getIntExtra("notification_id", 0)));
    }

    /**
     * The schedule's rules: an end date cuts a daily entry, a weekly one fires only on its days, a time zone moves the time, an
     * unknown type is left out; a daily entry that started keeps its time of day, a single one that passed is not posted again.
     */
    @Test
    public void scheduleRulesPickDaysAndTimes() throws Exception {
        // Schedule times without a zone are read as UTC, so this formatter writes and parses in
        // UTC with a fixed locale.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The end date lies just under 3 days ahead, so the daily 08:00 entry fires 3 times
        // whatever the hour now. Adding Monday and Friday and the London single gives the 6 alarms
        // awaited below.
        String soon = utc.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3) - 60000));
        server.data().put("notification_schedule", new JSONArray()
                .put(entry(1, "2025-01-01 08:00:00", soon, "daily", "", new JSONArray()))
                .put(entry(2, "2025-01-01 10:00:00", "", "weekly", "", new JSONArray().put("Monday").put("friday")))
                .put(entry(3, "2099-06-01 09:00:00", "", "single", "Europe/London", new JSONArray()))
                .put(entry(4, "2025-01-01 10:00:00", "", "monthly", "", new JSONArray()))
                .put(entry(5, "2025-01-01 09:00:00", "", "single", "", new JSONArray())));
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        waitFor(() -> alarms().size() == 6);
        Set<DayOfWeek> weekly = new HashSet<>();
        long london = 0;
        int unknown = 0;
        Set<Long> dailyTimes = new HashSet<>();
        for (ScheduledAlarm alarm : alarms()) {
            String tag = alarm.operation == null ? "" : shadowOf(alarm.operation).getSavedIntent().getStringExtra("notification_tag");
            // Weekly alarms fall only on the listed days, and the lowercase friday still counts as
            // Friday.
            if (tag.startsWith("NOTIFICATIONS_MANAGER_2_")) weekly.add(Timestamp.ofMillis(alarm.triggerAtTime).dayOfWeek());
            // In June, 09:00 in Europe/London is summer time, one hour ahead of UTC, so the alarm
            // is at 08:00 UTC.
            if (tag.startsWith("NOTIFICATIONS_MANAGER_3_")) london = alarm.triggerAtTime;
            if (tag.startsWith("NOTIFICATIONS_MANAGER_4_")) unknown++;
            // Each trigger time modulo one day leaves its UTC time of day. A daily entry that
            // started long ago must still fire at 08:00, not at the time of login.
            if (tag.startsWith("NOTIFICATIONS_MANAGER_1_")) dailyTimes.add(alarm.triggerAtTime % TimeUnit.DAYS.toMillis(1));
            // Entry 5 is a single whose time has passed, so it gets no alarm.
            assertFalse(tag.startsWith("NOTIFICATIONS_MANAGER_5_"));
        }
        assertEquals(EnumSet.of(DayOfWeek.Monday, DayOfWeek.Friday), weekly);
        assertEquals(utc.parse("2099-06-01 08:00:00").getTime(), london);
        // Entry 4 has the unknown type monthly and must get no alarm.
        assertEquals(0, unknown);
        assertEquals(Set.of(TimeUnit.HOURS.toMillis(8)), dailyTimes);
    }

    /** A new process numbers its alarms from 1 again: an alarm the earlier one left under a number takes the new notification. */
    @Test
    public void anAlarmOfAnEarlierProcessTakesTheNewNotification() throws Exception {
        // idCounter numbers the alarms. Setting it to 1 before each call gives both schedules the
        // same number, as a new process counting from 1 again would.
        Field counter = AppNotificationManager.class.getDeclaredField("idCounter");
        counter.setAccessible(true);
        Timestamp tomorrow = Timestamp.now().plus(Duration.of(1, TimeUnit.DAYS));
        for (String tag : new String[]{"EARLIER", "NEW"}) {
            counter.setInt(AppNotificationManager.getInstance(), 1);
            // Same number both times, so the first alarm found must carry the NEW tag: the earlier
            // alarm's intent now holds the new notification.
            ScheduledNotificationPublisher.schedule(tag, new Notification(), tomorrow, null);
        }
        assertEquals("NEW", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("notification_tag"));
    }

    /**
     * Builds one schedule entry as the server sends it, with an absent end date or zone given as
     * an empty string.
     */
    private static JSONObject entry(int id, String start, String end, String type, String zone, JSONArray days) throws Exception {
        return new JSONObject().put("id", id).put("title", "Entry " + id).put("message", "Message " + id)
                .put("startdate", start).put("enddate", end)
                .put("schedule", new JSONObject().put("type", type).put("timezone", zone).put("days", days));
    }
}
