package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PushTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) MallcommApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Job 16: the token is registered, and a push about an item shows a notification whose tap opens it. */
    @Test
    public void pushAboutAnItemOpensIt() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", server.last("devices/set").get("token"));
        assertEquals(1, MallcommApplication.getInstance().getSharedPreferences("UserPrefs", 0).getInt("deviceid", 0));

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(Map.of(
                "category", "News", "message", "Car park resurfacing", "categoryid", "21", "streamid", "501")).build());
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        waitFor(() -> server.last("content/get_single") != null);
        assertEquals("501", server.last("content/get_single").get("itemid"));
    }
}
