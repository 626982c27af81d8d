/*
 * Runs local notifications end to end under Robolectric: the game schedules or cancels them
 * through AMTRoot, alarms fire as the main looper's clock is advanced, and the shadow notification
 * manager shows what was posted. Time moves only through runClock, so each test schedules first
 * and then advances the clock past the delay given in seconds to scheduleLocalNotification. A tap
 * is replayed by sending the notification's content intent and feeding the started activity back
 * through the controller. The engine's answer is then awaited among the calls recorded by
 * ShadowAMTRoot.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalNotificationTest extends EngineTestBase {

    /**
     * Fetched on each use, so the count and contents reflect whatever was posted since the last
     * call.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm manager fires alarms when they are due, as the clock runs. */
    @Before
    public void alarmsFireOnTime() {
        // The setting is static, so it is applied before every test; runClock depends on it to
        // turn elapsed looper time into fired alarms.
        ShadowAlarmManager.setAutoSchedule(true);
    }

    private void runClock(Duration duration) {
        // idleFor moves the main looper's clock forward by the whole duration and runs every task
        // and alarm that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void scheduledNotificationShowsAndOpensGameWithItsTag() throws Exception {
        startGame();
        AtomicBoolean scheduled = new AtomicBoolean();
        // Tag 7, 60 second delay, with both vibration and sound; the returned flag leaves the game
        // thread through the AtomicBoolean.
        onGame(() -> scheduled.set(AMTRoot.scheduleLocalNotification("Energy", "Energy is full", 7, 60, true, true, "")));
        assertTrue(scheduled.get());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // One scheduled notification gives exactly one pending alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        controller.pause().stop();
        // 59 seconds is one short of the 60 second delay, so nothing may show yet; two more
        // seconds (61 in all) pass it.
        runClock(Duration.ofSeconds(59));
        assertEquals(0, notifications().size());
        runClock(Duration.ofSeconds(2));
        Notification shown = notifications().getNotification(7);
        assertEquals("Energy", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A tap opens the game with the tag, which reaches the engine.
        shown.contentIntent.send();
        // Sending the content intent records a started activity on the application shadow, which
        // carries the tag as an int extra.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(7, opened.getIntExtra("localNotificationTag", 0));
        // Restart, new intent and resume replay the player returning to the stopped game; only
        // then is the tag handed on.
        controller.restart();
        controller.newIntent(opened);
        controller.resume();
        // The callback arrives asynchronously, so the test polls until it is recorded before
        // reading its first argument.
        runUntil(() -> !ShadowAMTRoot.calls("onReceiveLocalNotification").isEmpty());
        assertEquals(7, ShadowAMTRoot.calls("onReceiveLocalNotification").get(0).args[0]);
    }

    @Test
    public void notificationVibratesAndSoundsAsScheduled() {
        startGame();
        onGame(() -> {
            // Both use a 30 second delay and differ only in the two flags, so each gets its own
            // channel, looked up below by the notification's channel id.
            AMTRoot.scheduleLocalNotification("buzz", "", 1, 30, true, false, "");
            AMTRoot.scheduleLocalNotification("ding", "", 2, 30, false, true, "");
        });
        runClock(Duration.ofSeconds(31));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel buzz = manager.getNotificationChannel(notifications().getNotification(1).getChannelId());
        NotificationChannel ding = manager.getNotificationChannel(notifications().getNotification(2).getChannelId());
        assertTrue(buzz.shouldVibrate());
        assertNull(buzz.getSound());
        assertFalse(ding.shouldVibrate());
        // Only the notification scheduled with sound gets the system default notification sound,
        // and only the one with vibration vibrates.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, ding.getSound());
    }

    @Test
    public void tapOnNotificationZeroAfterAPushSendsItsTag() throws Exception {
        startGame();
        // Tag 0 is also getIntExtra's default, so this checks that a tap on it is still reported
        // as tag 0.
        onGame(() -> AMTRoot.scheduleLocalNotification("zero", "", 0, 10, false, false, ""));
        controller.pause().stop();
        runClock(Duration.ofSeconds(11));
        Notification zero = notifications().getNotification(0);
        // A push arriving while stopped adds its own notification beside the local one.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "hi")
                .putExtra("push_id", "p-1").setPackage("com.evriren").addCategory("com.evriren"));
        // A zero duration runs the pending broadcast without moving time.
        runClock(Duration.ZERO);
        assertEquals(2, notifications().size());

        zero.contentIntent.send();
        controller.restart();
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        controller.resume();
        runUntil(() -> !ShadowAMTRoot.calls("onReceiveLocalNotification").isEmpty());
        assertEquals(0, ShadowAMTRoot.calls("onReceiveLocalNotification").get(0).args[0]);
        // Draining first gives any stray push callback the chance to be recorded before the test
        // asserts there is none.
        drainGameThread();
        assertTrue(ShadowAMTRoot.calls("onReceivePushNotification").isEmpty());
    }

    @Test
    public void cancelledNotificationsNeverShow() {
        startGame();
        onGame(() -> {
            AMTRoot.scheduleLocalNotification("one", "", 1, 30, false, false, "");
            AMTRoot.scheduleLocalNotification("two", "", 2, 30, false, false, "");
            AMTRoot.scheduleLocalNotification("three", "", 3, 30, false, false, "");
            // Cancelling tag 2 before it is due leaves only tags 1 and 3 to show.
            AMTRoot.cancelLocalNotification(2);
        });
        runClock(Duration.ofSeconds(31));
        assertEquals(2, notifications().size());
        assertNull(notifications().getNotification(2));

        onGame(() -> {
            AMTRoot.scheduleLocalNotification("four", "", 4, 30, false, false, "");
            AMTRoot.scheduleLocalNotification("five", "", 5, 30, false, false, "");
            // cancelAllLocalNotifications drops both pending ones, so the count stays at the two
            // shown earlier.
            AMTRoot.cancelAllLocalNotifications();
        });
        runClock(Duration.ofSeconds(31));
        assertEquals(2, notifications().size());
    }
}
