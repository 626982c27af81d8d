/*
 * Sets a wake-up alarm that broadcasts to this receiver, with the notification's contents carried
 * as intent extras. onReceive then builds a tap intent and posts the notification through
 * NotificationShower. The ids are kept as a string set in preferences. They are added on schedule
 * and removed on cancel or when the alarm fires. cancelAll walks that set. updateScheduledIds is
 * static synchronized and cancelAll locks the same class monitor, so a read-modify-write of the
 * set never interleaves with clearing it.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules local notifications with AlarmManager and shows them when the alarm fires. The ids of
 * scheduled notifications are kept in preferences, so cancelAll also reaches alarms set by an
 * earlier run of the app.
 */
public class LocalNotification extends BroadcastReceiver {

    private static final String TAG = "LocalNotification";

    /**
     * These keys are written in schedule and read back in onReceive, so both sides must use the
     * same names.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_IMAGE_PATH = "imagePath";
    static final String EXTRA_VIBRATE = "vibrate";
    static final String EXTRA_SOUND = "sound";

    private static final String PREFS_NAME = "AMT_PREFS";
    /**
     * Preferences store only string sets, so each int id is kept as its decimal string.
     */
    private static final String PREFS_KEY_IDS = "local_notification_ids";

    public LocalNotification() {
        super();
    }

    /**
     * Scheduling an id again replaces the earlier alarm. Returns false without an activity.
     */
    public static boolean schedule(String title, String text, int id, int seconds, boolean vibrate, boolean sound, String imagePath) {
        // The activity is used only for its application context; without one nothing is scheduled.
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return false;

        Context context = activity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return false;

        Intent intent = new Intent(context, LocalNotification.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(EXTRA_VIBRATE, vibrate);
        intent.putExtra(EXTRA_SOUND, sound);

        // The request code is the id, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // puts the new extras into an existing one, and set() with that same PendingIntent
        // replaces its earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
        // The multiply is done in long: 3,000,000 s is 3,000,000,000 ms, which would overflow an
        // int. A zero or negative delay gives a time already past, and such an alarm fires right
        // away.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, alarmIntent);

        // The id is recorded only after the alarm is set, so a failed lookup above leaves the set
        // unchanged.
        updateScheduledIds(context, id, true);
        AMTActivity.log(TAG, "Scheduled local notification " + id + " in " + seconds + " s");
        return true;
    }

    public static void cancel(int id) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();
        cancelAlarm(context, id);
        // The id is removed even when no alarm was found for it.
        updateScheduledIds(context, id, false);
    }

    public static void cancelAll() {
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();
        synchronized (LocalNotification.class) {
            // Each entry was written by Integer.toString, so it parses back to the same id.
            for (String id : getPrefs(context).getStringSet(PREFS_KEY_IDS, new HashSet<String>()))
                cancelAlarm(context, Integer.parseInt(id));
            // The whole key is dropped rather than an empty set stored; getStringSet then returns
            // the empty default.
            getPrefs(context).edit().remove(PREFS_KEY_IDS).apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);

        // The fired id leaves the set, so a later cancelAll skips it. The notification itself
        // stays posted.
        updateScheduledIds(context, id, false);

        // Tapping the notification brings the app up with the id, which AMTActivity passes on to
        // the native core. The category keeps its PendingIntent apart from the push
        // notification's, which has request code 0 over the plain launch intent.
        PendingIntent contentIntent = null;
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // With these flags, a launch activity already on top gets the intent through
            // onNewIntent instead of a new instance.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.addCategory(context.getPackageName() + ".LOCAL_NOTIFICATION");
            launchIntent.putExtra("localNotificationTag", id);
            // Request code id with FLAG_UPDATE_CURRENT gives each notification id its own tap
            // intent carrying that id.
            contentIntent = PendingIntent.getActivity(context, id, launchIntent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // There is no delete intent. Vibration and sound default to off when their extras are
        // missing.
        NotificationShower.show(context, contentIntent, null, NotificationManager.IMPORTANCE_HIGH, id, title, intent.getStringExtra(EXTRA_TEXT), imagePath,
                intent.getBooleanExtra(EXTRA_VIBRATE, false), intent.getBooleanExtra(EXTRA_SOUND, false));
    }

    private static void cancelAlarm(Context context, int id) {
        // Only the component and the request code have to match; extras are not compared.
        Intent intent = new Intent(context, LocalNotification.class);
        // FLAG_NO_CREATE returns null when no PendingIntent for this id exists, and then there is
        // no alarm to cancel.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, immutable(PendingIntent.FLAG_NO_CREATE));
        if (alarmIntent == null)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
        // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup for this id
        // return null.
        alarmIntent.cancel();
    }

    private static synchronized void updateScheduledIds(Context context, int id, boolean add) {
        SharedPreferences prefs = getPrefs(context);
        // The returned set must not be modified, so a copy is stored.
        Set<String> ids = new HashSet<String>(prefs.getStringSet(PREFS_KEY_IDS, new HashSet<String>()));
        // Adding an id already present, or removing one that is absent, leaves the set as it was.
        if (add)
            ids.add(Integer.toString(id));
        else
            ids.remove(Integer.toString(id));
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(PREFS_KEY_IDS, ids).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23. There, FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; below, flags pass through unchanged.
     */
    private static int immutable(int flags) {
        if (Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }
}
