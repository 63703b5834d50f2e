/*
 * Drives the Rota plugin page of category 26 through the JavaScript bridge its web view registers
 * as "Android". openRota logs in, waits for the category, opens it from the main screen, skips
 * started activities until it reaches the web view page, builds that page, and returns the bridge.
 * The page field keeps that activity so tests can read what it starts. One test checks the
 * calendar insert intent. The other checks that a submission the server does not store stays in
 * the PluginSubmissions preferences until the scheduled task sends it.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.WebViewHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.TaskScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The plugin page of category 26 (Rota) and what it hands the app through its bridge. */
public class PluginTest extends AppTest {

    /**
     * Set by openRota; tests read the activities this page starts.
     */
    private WebViewActivity page;

    private WebViewHelper.Bridge openRota() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        waitFor(() -> CategoryManager.getInstance().getCategory(26) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.openCategoryById(main, "Rota", 26, new NavigationTarget());
        Intent started;
        // openCategoryById may start other activities first, so they are drained until the web
        // view one. The loop relies on such a start being queued.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!WebViewActivity.class.getName().equals(started.getComponent().getClassName()));
        page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The bridge object is read from the shadow's registered interfaces, so test calls reach
        // the Java side directly without running any page script.
        return (WebViewHelper.Bridge) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("Android");
    }

    /**
     * One preference entry per queued submission, so the count is the queue length.
     */
    private int queued() {
        return MallcommApplication.getInstance().getSharedPreferences("PluginSubmissions", 0).getAll().size();
    }

    /** Job 48: the page's event opens the calendar's insert screen. */
    @Test
    public void pageAddsAnEventToTheCalendar() throws Exception {
        // startdate_utc is read as UTC, so the begin time must equal the same string parsed with
        // the app's UTC format.
        openRota().addToCalendar("{\"title\":\"Stock take\",\"location\":\"Unit 4\",\"startdate_utc\":\"2026-12-20 07:00:00\",\"allday\":false}");
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent insert = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Stock take", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(AppHelper.getUtcDateFormat().parse("2026-12-20 07:00:00").getTime(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /** Job 49: a submission the server does not take stays queued; the hourly task sends it and drops it. */
    @Test
    public void queuedSubmissionIsSentWhenDueAndDropped() throws Exception {
        // With plugin_config removed from the sixth category, the server records nothing. endPoint
        // holds a new config with only end_point to put back later, or null if there was none to
        // remove.
        JSONObject endPoint = server.data().getJSONArray("categories").getJSONObject(5).remove("plugin_config") != null
                ? new JSONObject().put("end_point", "plugins/rota/submit") : null;
        // send_until lies far ahead, so the entry is still due when the task runs. alert_retry
        // carries the title and message of the retry alert.
        String config = "{\"end_point\":\"plugins/rota/submit\",\"send_until\":\"2099-01-01 00:00:00\","
                + "\"alert_retry\":{\"title\":\"Saved\",\"message\":\"It will be sent later.\"}}";
        openRota().submitPluginData("shift-7", "{\"shift\":\"early\"}", config);
        // The request reached the server but nothing was stored, and exactly one item sits in the
        // queue.
        waitFor(() -> server.last("plugins/rota/submit") != null && queued() == 1);
        assertEquals(0, server.data().getJSONArray("plugin_submissions").length());

        server.data().getJSONArray("categories").getJSONObject(5).put("plugin_config", endPoint);
        // After initTask the task runs on the first runIfDue. The final assertion shows that a
        // second call right after it does not run it again.
        TaskScheduler.initTask(TaskScheduler.TaskType.PluginDataSubmit);
        assertTrue(TaskScheduler.runIfDue(TaskScheduler.TaskType.PluginDataSubmit, null));
        waitFor(() -> queued() == 0);
        // The stored entry carries the category id as the string "26" and the plugin data exactly
        // as the page passed it.
        JSONObject sent = server.data().getJSONArray("plugin_submissions").getJSONObject(0);
        assertEquals("26", sent.getString("categoryid"));
        assertEquals("{\"shift\":\"early\"}", sent.getString("plugin_data"));
        assertFalse(TaskScheduler.runIfDue(TaskScheduler.TaskType.PluginDataSubmit, null));
    }
}
