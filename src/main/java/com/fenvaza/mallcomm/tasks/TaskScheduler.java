package com.fenvaza.mallcomm.tasks;

import android.app.Activity;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.alerts.AlertsTask;
import com.fenvaza.mallcomm.plugin.PluginDataSubmitter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This scheduler will run the specific tasks according to set intervals of time to
 * keep the app updated
 */
public class TaskScheduler {

    public static void log(String message) {
        Logger.debug("Tasks", message);
    }

    public enum TaskType {

        /**
         * Intervals are in milliseconds: 60 * 60000 = 3,600,000 (1 hour) and 10 * 60000 = 600,000
         * (10 minutes).
         */
        PluginDataSubmit(60 * 60000),       // every hour
        AppAlertsTask(10 * 60000);          // every 10 mins

        private final long intervalMillis;

        private TaskType(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public long getIntervalMillis() {
            return this.intervalMillis;
        }
    };

    /**
     * A task with no entry has never been seen, and runIfDue runs it immediately. The map is
     * shared across threads.
     */
    private static final ConcurrentHashMap<TaskType, Long> lastRunTimes = new ConcurrentHashMap<>();

    /**
     * Initialise a task, so it will run the first time it is called
     * @param taskType      Task to initialise
     */
    public static void initTask(TaskType taskType) {
        // A last run time of 0 makes the next runIfDue due, because 0 + interval is already in the
        // past.
        lastRunTimes.put(taskType, 0L);
    }

    /**
     * Runs the specific task immediately
     * @param taskType      Task to run
     * @return true if it ran, otherwise false
     */
    public static boolean runTask(TaskType taskType, Activity activity) {
        // Ignores the interval. The time is still recorded if the task actually runs.
        long timeNow = System.currentTimeMillis();
        return executeTask(taskType, activity, timeNow);
    }

    /**
     * Sets the last run time to now and executes the task - this should be called internally
     * @param taskType      Task to run
     * @param activity      need this for the task call for async connection
     * @param timeNow       Pass in the current time
     * @return true if it ran, otherwise false
     */
    private static boolean executeTask(TaskType taskType, Activity activity, long timeNow) {

        boolean didRun = false;

        switch (taskType) {

            case PluginDataSubmit:
                didRun = PluginDataSubmitter.getInstance().run();
                break;

            case AppAlertsTask:

                // The alerts task needs an activity. With null it does not run and stays due.
                if (activity != null) {
                    didRun = AlertsTask.start(activity);
                }
                break;
        }

        // Only a run that actually happened updates the time, so a task that could not start is
        // retried on the next runIfDue.
        if (didRun) {
            lastRunTimes.put(taskType, timeNow);
        }
        log("runTask: " + taskType.toString() + "\n didRun: " + (didRun ? "yes" : "no"));
        return didRun;
    }

    /**
     * Check if we should run a task, then run it
     * @param taskType      Task to run
     * @return true if it ran, otherwise false
     */
    public static boolean runIfDue(TaskType taskType, Activity activity) {

        if (lastRunTimes.containsKey(taskType)) {
            // get the last time this was run, then check if we have exceeded the interval
            long lastTime = lastRunTimes.get(taskType) != null ? lastRunTimes.get(taskType) : 0L;
            long timeNow = System.currentTimeMillis();
            long nextRunTime = lastTime + taskType.getIntervalMillis();
            log("runTaskWithLimit \n " + taskType.toString() + "\n   time_now   " + timeNow + "\n   time_next  " + nextRunTime);
            // Strict comparison: the task is due once more than the interval has passed. For
            // example, last run 1,000,000 with a 600,000 interval is due after 1,600,000.
            if (nextRunTime < timeNow) {
                return executeTask(taskType, activity, timeNow);
            }
        }
        else {

            // first time, initialise the task then run it
            lastRunTimes.put(taskType, 0L);
            return runTask(taskType, activity);
        }
        return false;
    }
}
