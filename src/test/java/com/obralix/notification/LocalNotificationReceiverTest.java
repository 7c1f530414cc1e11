/*
 * Sends the broadcast an alarm would send to LocalNotificationReceiver and checks what it posts: a
 * notification under the id from "notification_id", on channel "TOHChanel", titled with the app
 * name and showing the message, whose tap intent opens AppActivity with the reward data.
 */
package com.obralix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.game.archery.bow.arrow.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    @Test
    public void alarmBroadcastPostsNotificationThatOpensTheGame() {
        Context context = RuntimeEnvironment.getApplication();
        // Each extra has its own value (7, 5, 2, 3), so a swapped or dropped key shows in the
        // assertions.
        context.sendBroadcast(new Intent(context, LocalNotificationReceiver.class).putExtra("notification_id", 7)
                .putExtra("message", "Your daily reward is ready").putExtra("type", 2).putExtra("dayIndex", 3).putExtra("codeRequest", 5));
        // Broadcast delivery runs on the main looper, so it must be idled before the notification
        // exists.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("TOHChanel", notification.getChannelId());
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Your daily reward is ready", shadowOf(notification).getContentText());

        // Reads the Intent wrapped in the notification's PendingIntent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("notification", false));
        // codeRequest is expected back as indexReward and type as typePn; dayIndex keeps its name.
        assertEquals(5, opened.getIntExtra("indexReward", 0));
        assertEquals(2, opened.getIntExtra("typePn", 0));
        assertEquals(3, opened.getIntExtra("dayIndex", 0));
    }
}
