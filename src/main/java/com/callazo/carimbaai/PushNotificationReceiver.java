package com.callazo.carimbaai;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.callazo.carimbaai.c.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse push receiver. It rebroadcasts push JSON as an ordered broadcast within this app, and
 * turns NEW_PUSH broadcasts that reach it into system notifications.
 */
public class PushNotificationReceiver extends ParsePushBroadcastReceiver {

    private int getNotificationId(int pushType) {
        Logger.verbose(this, "getNotificationId notificationType: " + pushType);
        switch (pushType) {
            case 1:
                // Type 1 notifications share a fixed id, so a newer one replaces the older.
                return 1;
            default:
                // Any other type gets a time-based id, so it stacks with earlier notifications.
                // The int cast keeps only the low 32 bits of the millisecond clock.
                return (int) System.currentTimeMillis();
        }
    }

    private void showNotification(Context context, Intent intent) {
        Logger.verbose(this, "onPushNotify");
        intent.putExtra("isFromPushNotification", true);
        Notification notification = getNotification(context, intent);
        // A missing type reads as 0, which falls to the time-based id.
        int type = intent.getIntExtra("com.callazo.carimbaai.push.TYPE", 0);
        int id = getNotificationId(type);
        // Nothing is posted when no notification was built, though the id was already computed.
        if (notification == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.notify(id, notification);
        } catch (SecurityException e) {
            // Strip out the VIBRATE default if it fails.
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
            nm.notify(id, notification);
        }
    }


    /**
     * Get the activity to open when a push notification is opened
     *
     * @param context The context of the application
     * @param intent  The intent of the notification
     * @return The activity class to open (CarimbaAiActivity.class always)
     */
    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return CarimbaAiActivity.class;
    }

    /**
     * Get the large icon of the notification shown when a push notification is received.
     *
     * @param context The context of the application
     * @param intent  The intent of the notification
     * @return The large bitmap icon
     */
    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    /**
     * Get the small icon resource ID when a push is received
     *
     * @param context The context of the application
     * @param intent  The intent of the notification
     * @return The resource ID of the small icon
     */
    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_notif;
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Logger.verbose(this, "onPushReceive");

        // Parse stores the push payload as a JSON string under this extra.
        String pushDataString = intent.getStringExtra("com.parse.Data");

        String action = null;
        int notificationType = 0;
        String title = "";
        String message = "";

        if (pushDataString == null) {
            Logger.error(this, "Can not get push data from intent.");
        } else {
            Logger.debug(this, "Received push data: " + pushDataString);

            JSONObject pushData = null;
            try {
                pushData = new JSONObject(pushDataString);
            } catch (JSONException e) {
                Logger.error(this, "Unexpected JSONException when receiving push data: ", e);
            }

            if (pushData != null) {
                // action falls back to NEW_PUSH. It stays null only when the payload is missing or
                // not valid JSON, and then nothing is rebroadcast.
                action = pushData.optString("action", "com.callazo.carimbaai.NEW_PUSH");
                notificationType = pushData.optInt("notificationType", 0);
                title = pushData.optString("title", "");
                message = pushData.optString("alert", "");
            }

            if (action != null) {
                Bundle extras = intent.getExtras();
                // These keys are the ones PushBroadcastReceiver reads back.
                extras.putInt("com.callazo.carimbaai.push.TYPE", notificationType);
                extras.putString("com.callazo.carimbaai.push.TITLE", title);
                extras.putString("com.callazo.carimbaai.push.CONTENT", message);

                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtras(extras);
                broadcastIntent.setAction(action);
                // Setting the package keeps the broadcast inside this app.
                broadcastIntent.setPackage(context.getPackageName());
                // Ordered, so receivers run one after another by priority; PushBroadcastReceiver
                // registers at priority 1000.
                context.sendOrderedBroadcast(broadcastIntent, null);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String needs a non-null action.
        switch (intent.getAction()) {
            // The app's own rebroadcast lands here and becomes a notification. Every other action
            // goes to the Parse handling, which leads to onPushReceive.
            case "com.callazo.carimbaai.NEW_PUSH":
                showNotification(context, intent);
                break;
            default:
                super.onReceive(context, intent);

        }
    }
}
