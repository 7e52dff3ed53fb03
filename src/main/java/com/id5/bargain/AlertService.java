/*
 * The alert service. builder makes every notification the app posts: a small icon from R, the
 * given title and text, auto-cancel, on a channel that is created before anything is posted.
 */
package com.id5.bargain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class AlertService extends Service {
    static Notification.Builder builder(Context context, String channel, String title, String text) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
