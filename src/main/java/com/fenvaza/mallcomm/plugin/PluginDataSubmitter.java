/*
 * Persists plugin submissions in a private SharedPreferences file, keyed by each submission's key
 * with its string form as the value, and posts them on background threads. submit queues one
 * submission and posts it at once, then shows its alert on the UI thread; run reposts every stored
 * one. After each attempt, post decides whether the entry stays or is removed. Every preference
 * edit is synchronized on the single instance.
 */
package com.fenvaza.mallcomm.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The queue of plugin data submissions that a web page handed over. Each is kept in preferences
 * until it succeeds, fails for good or expires; run (hourly, from TaskScheduler) posts the ones
 * still waiting.
 */
public class PluginDataSubmitter {

    private static final String PREFS = "PluginSubmissions";
    private static final String TAG = "SubmitPluginData";

    private static final PluginDataSubmitter instance = new PluginDataSubmitter();

    public static PluginDataSubmitter getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return MallcommApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Queues the submission (replacing one with the same key) and posts it at once. Its alert is
     * then shown on the activity; when the config asks to exit on submit, the activity closes
     * after it.
     */
    public void submit(final Activity activity, final PluginSubmission submission) {
        // Saved before posting, so the submission stays queued even if the post never completes.
        save(submission);
        new Thread(() -> {
            post(submission);
            activity.runOnUiThread(() -> {
                // A finishing activity gets no alert, but post has already stored or removed the
                // submission by then.
                if (activity.isFinishing()) {
                    return;
                }
                PluginSubmission.showBestAlert(activity, Collections.singletonList(submission), () -> {
                    if (submission.shouldExitOnSubmit()) {
                        activity.finish();
                    }
                });
            });
        }).start();
    }

    /**
     * Posts every queued submission that can still be retried, off the main thread. Returns true
     * once the run is started.
     */
    public boolean run() {
        new Thread(() -> {
            for (PluginSubmission submission : load()) {
                post(submission);
            }
        }).start();
        // Returns before any submission has been posted.
        return true;
    }

    /**
     * Posts the submission if it can be retried, then keeps it queued only while it still can.
     */
    private void post(PluginSubmission submission) {
        // canRetry is asked twice: first to skip a submission that is already settled, then after
        // resolveStatus to decide whether it stays queued. A submission settled from the start is
        // removed without being posted.
        if (submission.canRetry()) {
            submission.resolveStatus();
        }
        if (submission.canRetry()) {
            save(submission);
        } else {
            Logger.debug(TAG, submission.getKey() + " done, success: " + submission.isSuccess());
            synchronized (this) {
                prefs().edit().remove(submission.getKey()).apply();
            }
        }
    }

    private synchronized void save(PluginSubmission submission) {
        prefs().edit().putString(submission.getKey(), submission.toString()).apply();
    }

    synchronized List<PluginSubmission> load() {
        List<PluginSubmission> submissions = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // Values that PluginSubmission.fromJson cannot read are left out of the list but stay
            // in preferences.
            PluginSubmission submission = PluginSubmission.fromJson(String.valueOf(entry.getValue()));
            if (submission != null) {
                submissions.add(submission);
            }
        }
        return submissions;
    }
}
