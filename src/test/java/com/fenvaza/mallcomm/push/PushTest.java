/*
 * Exercises push messages end to end. A Firebase messaging service built by Robolectric registers
 * its token and turns data messages into notifications. Each notification's content intent is then
 * replayed into a fresh main screen, as a tap on a cold start would do. tapOnColdStart builds that
 * screen, runs the main looper until content shows and the test's condition holds, and returns the
 * top fragment of the current tab. The last test checks that notifications already opened or
 * cancelled are not grouped again with the next one.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.ItemActivity.DocumentItemFragment2;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.TabFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.function.BooleanSupplier;

public class PushTest extends AppTest {

    /**
     * The application's notification manager; its shadow lists everything posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) MallcommApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Job 16: the token is registered, and a push about an item shows a notification whose tap on a cold start opens it. */
    @Test
    public void pushAboutAnItemOpensIt() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token is sent to devices/set. The device id from the reply, 1 here, is kept under
        // deviceid in UserPrefs.
        service.onNewToken("token-1");
        assertEquals("token-1", server.last("devices/set").get("token"));
        assertEquals(1, MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0).getInt("deviceid", 0));

        // category becomes the notification title and message its text. categoryid together with
        // streamid names a single item.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(Map.of(
                "category", "News", "message", "Car park resurfacing", "categoryid", "21", "streamid", "501")).build());
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));

        // With a streamid, the cold start fetches that item from content/get_single, so the wait
        // ends once that request has been seen.
        MallcommFragment left = tapOnColdStart(shown, () -> server.last("content/get_single") != null);
        assertEquals("501", server.last("content/get_single").get("itemid"));
        assertTrue(left instanceof DocumentItemFragment2);
        assertEquals("Car park resurfacing", ((TextView) left.getView().findViewById(R.id.itemTitle)).getText().toString());
    }

    /** A category-only push tapped while the app is not running opens its feed, and the feed stays. */
    @Test
    public void categoryPushOpensItsFeedOnAColdStart() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(Map.of(
                "category", "News", "message", "New stories", "categoryid", "21")).build());
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        // No single-item request is expected, so the condition is always true and the wait ends as
        // soon as content shows.
        MallcommFragment left = tapOnColdStart(shadowOf(notifications()).getAllNotifications().get(0), () -> true);
        assertTrue(left instanceof FeedFragment);
        // The feed's tag is PICKED/category/ followed by the category id. Finding it still on top
        // after the idle rounds shows the feed stays.
        assertEquals("PICKED/category/21", left.getTag());
    }

    /** Opened or dismissed notifications are read: the next push shows on its own, not in a summary of the read ones. */
    @Test
    public void readNotificationsAreNotListedAgain() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(story("501"));
        service.onMessageReceived(story("502"));
        // Two stories are posted in a row, and the notification posted under id 0 is the one
        // tapped.
        waitFor(() -> shadowOf(notifications()).getNotification(0) != null);
        // Opening it marks the stories listed so far as read.
        tapOnColdStart(shadowOf(notifications()).getNotification(0), () -> server.last("content/get_single") != null);
        service.onMessageReceived(story("503"));
        // shows matches the whole text, so Story 503 must appear as its own notification rather
        // than inside a summary of the read ones.
        waitFor(() -> shows("Story 503"));
        // Cancelling everything is the dismissed case, and 504 must again appear by itself.
        notifications().cancelAll();
        service.onMessageReceived(story("504"));
        waitFor(() -> shows("Story 504"));
    }

    /**
     * A News push for category 21 whose item id and text both come from id.
     */
    private static RemoteMessage story(String id) {
        return new RemoteMessage.Builder("sender@fcm").setData(Map.of("category", "News", "message", "Story " + id,
                "categoryid", "21", "streamid", id)).build();
    }

    /**
     * Compares the whole EXTRA_TEXT. String.valueOf turns a missing text into the string "null",
     * so a notification without text does not match a story.
     */
    private boolean shows(String text) {
        return shadowOf(notifications()).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    /**
     * Starts a new main screen with the notification's intent. The main thread runs one message at a time with a
     * pause between, as a busy one does, so that replies come in between; once the condition holds it runs on: the
     * tab's top screen.
     */
    private MallcommFragment tapOnColdStart(Notification shown, BooleanSupplier opened) throws Exception {
        // getSavedIntent gives the intent wrapped in the PendingIntent, so the screen starts
        // exactly as a tap would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Runs at most 3000 single tasks with 10 ms sleeps, and stops once contentContainer holds
        // a fragment and opened is true. Running one task at a time lets replies from other
        // threads arrive in between.
        for (int i = 0; i < 3000 && !(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) != null && opened.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // Twenty idle rounds with 50 ms pauses let late work finish, so the returned fragment is
        // the one that stays.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // contentContainer holds a TabFragment, and the result is the fragment on top of its
        // stack.
        return ((TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).getTopFragment();
    }
}
