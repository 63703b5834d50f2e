package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.fenvaza.mallcomm.tasks.TaskScheduler.TaskType;

import org.junit.Test;

public class TaskSchedulerTest extends AppTest {

    /** A task runs when due, not again within its interval unless forced, and one that could not run stays due. */
    @Test
    public void dueTimes() {
        TaskScheduler.initTask(TaskType.PluginDataSubmit);
        assertTrue(TaskScheduler.runIfDue(TaskType.PluginDataSubmit, null));
        assertFalse(TaskScheduler.runIfDue(TaskType.PluginDataSubmit, null));
        assertTrue(TaskScheduler.runTask(TaskType.PluginDataSubmit, null));

        TaskScheduler.initTask(TaskType.AppAlertsTask);
        assertFalse(TaskScheduler.runIfDue(TaskType.AppAlertsTask, null));
        assertFalse(TaskScheduler.runIfDue(TaskType.AppAlertsTask, null));
    }
}
