/*
 * Registers the app's notification channel on Android 8 and later and caches it in a static field
 * for the process, so later calls return it without asking the system. Below Android 8 it returns
 * null. If the NotificationManager is unavailable, the field stays null and the next call tries
 * again.
 */
package com.fenvaza.mallcomm.AppNotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

public class NotificationChannelHelper {
    private static NotificationChannel channel;
    public static NotificationChannel getOrCreateChannel(Context ctx){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == channel) {
                NotificationManager mNotificationManager = ctx.getSystemService(NotificationManager.class);

                if( null != mNotificationManager ) {
                    channel = mNotificationManager.getNotificationChannel("");
                    String name = MallcommApplication.getStringResource(R.string.app_name);
                    // An existing channel is registered again with the current app name, which
                    // createNotificationChannel applies to it.
                    if (null == channel) {
                        channel = new NotificationChannel("", name, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription("");
                        channel.setShowBadge(true);
                    } else {
                        channel.setName(name);
                        channel.setDescription("");
                    }
                    mNotificationManager.createNotificationChannel(channel);
                }
            }
        }
        return channel;
    }

}
