/*
 * Gives each Robolectric test its own API server and a clean start. Before each test it starts the
 * server, points the server-URL system property at it, and uses reflection to null or clear the
 * static caches of app classes and libraries. After each test it waits for the AsyncTask pool to
 * go quiet, stops the server and clears the property. Subclasses use loginAs to get a saved
 * session and waitFor to run the main looper until background results arrive.
 */
package com.fenvaza.mallcomm;

import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.DataBaseWithORM.DataBaseHelper;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.AccessGate;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.api.managers.ManagerBase;
import com.fenvaza.mallcomm.sso.ExternalLinkOpener;
import com.fenvaza.mallcomm.tasks.RequestManager;
import com.fenvaza.mallcomm.tasks.TaskScheduler;
import com.fenvaza.mallcomm.alerts.AlertsTask;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.stubs.ApiServer;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that reach the API: each test gets a fresh stand-in server (stubs/), and the
 * app's API setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Replaced by startServer before every test.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty(AppEnvironment.SERVER_URL_PROPERTY, server.getBaseUrl());
    }

    /**
     * Each test starts as a new process of the app would: Robolectric gives each test a new
     * Application, but the app's lazily made singletons (which hold the session, cached
     * preferences, the database and the previous Application's context) would outlive it in this JVM.
     */
    @Before
    public void newProcess() throws Exception {
        // Each class listed must declare a static field named "instance", or getDeclaredField
        // throws and the test fails during setup. Once the field is nulled, the next getInstance
        // builds a fresh object.
        for (Class<?> c : new Class<?>[]{ProfileStore.class, ProfileHelper.class, AccessGate.class, NavigationManager.class,
                AppEnvironment.class, ImageLoader.class, RequestManager.class, ExternalLinkOpener.class, MainActivity.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ManagerBase.resetAll();
        for (String name : new String[]{"sCachedCentreId", "sCachedLocalId", "sCachedRoleId"}) {
            Field id = ManagerBase.class.getDeclaredField(name);
            id.setAccessible(true);
            // setInt needs these to be static int fields. Zero clears the cached centre, local and
            // role ids.
            id.setInt(null, 0);
        }
        Field helpers = DataBaseHelper.class.getDeclaredField("helpersByRegion");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        DataBaseHelper.resetInstance();
        // FileProvider keeps the file roots of the first Application's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Picasso's default instance keeps the first Application's context and its images.
        for (Field held : new Field[]{Picasso.class.getDeclaredField("singleton"), PicassoProvider.class.getDeclaredField("context")}) {
            held.setAccessible(true);
            held.set(null, null);
        }
        // The alert scheduler's last run times (its 10-minute gate) and the alert ids already shown.
        Field runTimes = TaskScheduler.class.getDeclaredField("lastRunTimes");
        runTimes.setAccessible(true);
        ((Map<?, ?>) runTimes.get(null)).clear();
        Field shown = AlertsTask.class.getDeclaredField("shownAlerts");
        shown.setAccessible(true);
        ((SparseIntArray) shown.get(null)).clear();
    }

    /** Logs in as LoginTask does: authenticate, then AppHelper.saveLogin with the reply. */
    protected void loginAs(String email, String password) throws Exception {
        // The test fails here if saveLogin returns false. The authenticate reply's results are
        // passed through without checking.
        assertTrue(new AppHelper().saveLogin(email, password,
                ApiCalls.ProfileApi.authenticate(email, password).await().getResultsObject()));
    }

    /**
     * Runs the main looper until the condition holds, for up to thirty seconds: the app's requests run
     * on background threads and post their results to the main thread.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 50 ms give about thirty seconds, plus the time spent running the looper.
        for (int i = 0; i < 600; i++) {
            // idle() runs every task already posted to the main looper, so results posted by
            // background work arrive before the condition is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * The work a test leaves running (AsyncTasks: requests, icon loads) ends and posts to the main
     * thread within the test, so that none of it runs in the next test's start-up.
     */
    @After
    public void stopServer() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop ends after four quiet rounds in a row (about 100 ms), or after 200 rounds
        // (about 5 s) even if work is still running.
        for (int quiet = 0, i = 0; quiet < 4 && i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Any running or queued task resets the count to zero, so work that posts more work
            // restarts the wait.
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(25);
        }
        // The server is stopped only after the wait, so requests still in progress can finish
        // against it.
        server.stop();
        System.clearProperty(AppEnvironment.SERVER_URL_PROPERTY);
    }
}
