package com.fenvaza.mallcomm.Firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager;
import com.fenvaza.mallcomm.AppNotifications.AppNotificationManager.NotificationPayload;
import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DeveloperMode;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.tasks.GetFeedTask;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

/**
 * Receives push messages and the device token from Firebase Cloud Messaging. A message is logged
 * in DeveloperMode, adds its badge increment, and is shown through AppNotificationManager; a
 * message about a stream first loads that stream's category feed (GetFeedTask posts the
 * notification once the feed is stored). The token goes to the server through AppHelper.saveToken.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    private static MyFirebaseMessagingService instance;

    /**
     * The running service, or a new one when none runs (showNotification needs no service state).
     */
    public static synchronized MyFirebaseMessagingService getInstance() {
        if (instance == null) {
            instance = new MyFirebaseMessagingService();
        }
        return instance;
    }

    /**
     * Asks Firebase for the current token and hands it to AppHelper.saveToken, which registers it
     * when it changed.
     */
    public static void onActivityResumed(Activity activity) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(AppHelper::saveToken);
        } catch (Exception e) {
            Logger.warning(TAG, "no token: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (MyFirebaseMessagingService.class) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (MyFirebaseMessagingService.class) {
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug(TAG, "new token");
        AppHelper.saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Logger.debug(TAG, "message: " + data);
        DeveloperMode.getInstance().logPush(message);

        NotificationPayload payload = new NotificationPayload();
        payload.parseFromPushMap(data);
        if (payload.badgeIncrement != 0 && payload.categoryId > 0) {
            BadgeManager.getInstance().incrementBadge(payload.categoryId, payload.badgeIncrement);
        }

        Context context = MallcommApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        int localId = prefs.getInt("localid", 0);
        if (payload.isStreamScoped() && localId > 0) {
            GetFeedTask.fetch(context, payload.categoryId, localId, prefs.getInt("roleid", 0),
                    AppHelper.getProfileId(), data, false, false);
        } else {
            showNotification(message);
        }
    }

    /**
     * Shows the message as a notification at once.
     */
    public void showNotification(RemoteMessage message) {
        NotificationPayload payload = new NotificationPayload();
        payload.parseFromPushMap(message.getData());
        AppNotificationManager.getInstance().postNotification(MallcommApplication.getInstance(), payload);
    }
}
