/*
 * Builds and posts a local notification when a scheduled broadcast arrives. It makes sure the
 * high-importance "TOHChanel" channel exists on Android 8.0 and later, reads the message and
 * reward extras from the incoming intent, and attaches a one-shot PendingIntent that reopens
 * AppActivity with those extras.
 */
package com.obralix.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.game.archery.bow.arrow.R;

import org.cocos2dx.cpp.AppActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification-id";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID does not add a second channel, so running
            // this on every broadcast is harmless.
            NotificationChannel notificationChannel = new NotificationChannel("TOHChanel", "TOH Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The values alternate off and on durations in milliseconds: start at once, vibrate
            // 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TOHChanel");
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Missing int extras default to 0 and a missing message is null, so the notification then
        // has no text.
        int notificationId = intent.getIntExtra("notification_id", 0);
        String content = intent.getStringExtra("message");
        int requestType = intent.getIntExtra("type", 0);
        int dayIndex = intent.getIntExtra("dayIndex", 0);
        int requestCode = intent.getIntExtra("codeRequest", 0);

        Intent activityIntent = new Intent(context, AppActivity.class);
        activityIntent.putExtra("notification", true);
        activityIntent.putExtra("indexReward", requestCode);
        activityIntent.putExtra("typePn", requestType);
        activityIntent.putExtra("dayIndex", dayIndex);

        // Brings an existing AppActivity to the top instead of stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct action makes this intent differ from earlier ones that share the request
        // code, so the PendingIntent carries these extras and not those of an older one.
        activityIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_ONE_SHOT);


        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(content).setContentTitle(context.getString(R.string.app_name)).setContentText(content)
                .setContentIntent(contentIntent).setContentInfo("Info");

        // Posting with an ID that is already shown replaces that notification, so broadcasts
        // without "notification_id" all share ID 0.
        notificationManager.notify(notificationId, builder.build());
    }
}
