package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MallcommApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class ScheduleTest extends AppTest {

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) MallcommApplication.getInstance().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Job 45: the schedule of notifications/schedule arms alarms for the next 7 days, and the daily worker is queued. */
    @Test
    public void scheduleFromServerArmsAlarms() throws Exception {
        // The start-up provider of the manifest, which Robolectric does not run by itself.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.fenvaza.mallcomm.oneview.androidx-startup");
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // daily: 7 days; weekly on Monday: 1; single in 2099: 1; daily that ended: none.
        waitFor(() -> alarms().size() == 9);
        List<WorkInfo> work = WorkManager.getInstance(MallcommApplication.getInstance()).getWorkInfosForUniqueWork("NOTIFICATIONS_WORKER").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
