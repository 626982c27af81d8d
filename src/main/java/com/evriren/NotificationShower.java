package com.evriren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;

/**
 * Posts the app's local and push notifications. On API 26+ vibration and sound are settings of
 * the channel, so each pair of them gets its own channel; the push notification's pair (no
 * vibration, default sound) uses CHANNEL_ID.
 */
public class NotificationShower {

    static final String CHANNEL_ID = "amt_notifications";
    static final int PUSH_NOTIFICATION_ID = 65535;

    private static final String TAG = "NotificationShower";

    // Application context of the last show() call, used to cancel the push notification.
    private static volatile Context msLastContext;

    /**
     * importance takes NotificationManager.IMPORTANCE_* values. deleteIntent
     * may be null, and imagePath may be null or empty when there is no large icon.
     */
    public static void show(Context context, PendingIntent contentIntent, PendingIntent deleteIntent,
                            int importance, int id, String text, String imagePath) {
        show(context, contentIntent, deleteIntent, importance, id, null, text, imagePath, false, true);
    }

    /**
     * As above, under the given title (the app's name when null); the notification vibrates when
     * vibrate is set and plays the default sound when sound is set.
     */
    public static void show(Context context, PendingIntent contentIntent, PendingIntent deleteIntent, int importance,
                            int id, String title, String text, String imagePath, boolean vibrate, boolean sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        msLastContext = context.getApplicationContext();
        CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again only updates its name.
            String channelId = CHANNEL_ID + (vibrate ? "_vibrate" : "") + (sound ? "" : "_silent");
            NotificationChannel channel = new NotificationChannel(channelId, appName, importance);
            channel.enableVibration(vibrate);
            if (!sound)
                channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            // IMPORTANCE_DEFAULT maps to PRIORITY_DEFAULT, IMPORTANCE_HIGH to PRIORITY_HIGH, and so on.
            builder.setPriority(Math.max(Notification.PRIORITY_MIN, Math.min(Notification.PRIORITY_MAX,
                    importance - NotificationManager.IMPORTANCE_DEFAULT)));
            if (importance >= NotificationManager.IMPORTANCE_DEFAULT)
                builder.setDefaults(Notification.DEFAULT_LIGHTS | (sound ? Notification.DEFAULT_SOUND : 0)
                        | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }

        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title != null ? title : appName)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);

        if (imagePath != null && !imagePath.isEmpty() && new File(imagePath).canRead()) {
            Bitmap largeIcon = BitmapFactory.decodeFile(imagePath);
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);
        }

        manager.notify(id, builder.build());
    }

    /**
     * Called when the user swipes the push notification away.
     */
    public static void onNotificationDismissed() {
        AMTActivity.log(TAG, "Push notification dismissed");

        Context context = msLastContext;
        if (context == null)
            return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(PUSH_NOTIFICATION_ID);
    }
}
