package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.game.archery.bow.arrow.R;
import com.obralix.IapHelper;
import com.obralix.notification.LocalNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): does the host's part, starts the app
 * and prints what it shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As the store's console would: one product for each configured SKU.
        for (String entry : context.getResources().getStringArray(R.array.sku_ids)) {
            String sku = entry.split("-")[0];
            BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + sku + "\"}"));
        }
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (String details : IapHelper.getSkuDetails()) {
            System.out.println("Product: " + details);
        }

        // As a scheduled alarm would.
        context.sendBroadcast(new Intent(context, LocalNotificationReceiver.class)
                .putExtra("notification_id", 1).putExtra("message", "Your daily reward is waiting"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " - " + shadowOf(notification).getContentText());
    }
}
