/*
 * Shows that runIfDue reports whether a task ran and leaves a task due when it could not run. The
 * alerts task is made due, refused while no activity is given, then run after login with a plain
 * activity.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.fenvaza.mallcomm.tasks.TaskScheduler.TaskType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TaskSchedulerTest extends AppTest {

    /** A task that could not run (the alerts task without an activity) stays due, and runs once it can. */
    @Test
    public void aTaskThatCouldNotRunStaysDue() throws Exception {
        TaskScheduler.initTask(TaskType.AppAlertsTask);
        assertFalse(TaskScheduler.runIfDue(TaskType.AppAlertsTask, null));
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No initTask in between: the same due state lets it run now.
        assertTrue(TaskScheduler.runIfDue(TaskType.AppAlertsTask, activity));
    }
}
