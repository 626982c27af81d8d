/*
 * Tests push registration and delivery with broadcasts shaped like those from Google Play
 * services, on a package manager that may or may not resolve its registration service. register
 * starts the engine's request on the game thread, answers as Play services would when given an
 * extra, and returns the arguments of the matching onRegisterPushNotification call. broadcast
 * addresses intents to the app's package and category and idles the main looper so the receiver
 * has run before anything is checked. The tests cover a token, an error, missing services,
 * unregistering, and the cases where a push shows nothing.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends GameTestBase {

    private static final String C2DM = "com.google.android.c2dm.intent.";

    /** The device has Google Play services, whose service answers REGISTER. */
    private void installPlayServices() {
        // Registering the component with a filter for REGISTER and UNREGISTER makes intents with
        // those actions resolve to it.
        ComponentName gms = new ComponentName("com.google.android.gms", "com.google.android.gms.c2dm.RegistrationService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(gms);
        IntentFilter filter = new IntentFilter(C2DM + "REGISTER");
        filter.addAction(C2DM + "UNREGISTER");
        shadowOf(activity.getPackageManager()).addIntentFilterForService(gms, filter);
    }

    /** The engine asks to register on the game thread; returns the engine's answer once it came. */
    private Object[] register(long address, String answerExtra, String answerValue) {
        // Counting the earlier answers first lets the new one be read at that index even when
        // earlier calls remain recorded.
        int before = ShadowAMTRoot.calls("onRegisterPushNotification").size();
        activity.runInGameThread(() -> AMTRoot.registerForPushNotification(address));
        // With no extra the Play services step is skipped, as when the service is not installed;
        // the engine must then answer on its own.
        if (answerExtra != null) {
            // Play services gets the request, then answers with the REGISTRATION broadcast.
            runUntil(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
            Intent request = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals("com.google.android.gms", request.getComponent().getPackageName());
            assertEquals("sender@games.example", request.getStringExtra("sender"));
            // The extra is registration_id for a token or error for a failure.
            broadcast(new Intent(C2DM + "REGISTRATION").putExtra(answerExtra, answerValue));
        }
        runUntil(() -> ShadowAMTRoot.calls("onRegisterPushNotification").size() > before);
        ShadowAMTRoot.Call answer = ShadowAMTRoot.calls("onRegisterPushNotification").get(before);
        // The answer is delivered on a thread whose name starts with GLThread.
        assertTrue(answer.thread.startsWith("GLThread"));
        return answer.args;
    }

    /** What Google Play services sends to the app. */
    private void broadcast(Intent intent) {
        // The package and category match those of the app so its receiver gets the broadcast.
        activity.sendBroadcast(intent.setPackage("com.evriren").addCategory("com.evriren"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent push(String alert, String pushId) {
        Intent push = new Intent(C2DM + "RECEIVE").putExtra("alert", alert);
        // A null id leaves the push_id extra out entirely rather than setting it to null.
        return pushId == null ? push : push.putExtra("push_id", pushId);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void registrationAnswersTokenAndPushWhileStoppedOpensGameWithPushId() throws Exception {
        startGame();
        installPlayServices();
        // The answer is success flag, token and the address given.
        assertArrayEquals(new Object[] {true, "token-1", 42L}, register(42L, "registration_id", "token-1"));

        // The player leaves the game; a push arrives and shows a notification.
        controller.pause().stop();
        broadcast(push("Your crops are ready", "p-17"));
        // Pushes are shown under the fixed push notification id.
        Notification shown = notifications().getNotification(NotificationShower.PUSH_NOTIFICATION_ID);
        assertEquals("Your crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Swiping it away reaches the dismissal handler, which clears it (Android 8+ delivers to a
        // manifest receiver only broadcasts addressed to the app).
        assertEquals("com.evriren", shadowOf(shown.deleteIntent).getSavedIntent().getPackage());
        shown.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());

        // A tap opens the game with the push id, which reaches the engine.
        shown.contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The tap opens GameActivity, which is then driven back to resumed with the intent.
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        controller.restart();
        controller.newIntent(opened);
        controller.resume();
        runUntil(() -> !ShadowAMTRoot.calls("onReceivePushNotification").isEmpty());
        assertEquals("p-17", ShadowAMTRoot.calls("onReceivePushNotification").get(0).args[0]);
    }

    @Test
    public void registrationFailsWithErrorOrWithoutPlayServicesAndUnregisterAddressesThem() {
        startGame();
        C2DMReceiver.unregister(activity);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        // Without Play services, unregister starts no service and register answers false with an
        // empty string.
        assertArrayEquals(new Object[] {false, "", 7L}, register(7L, null, null));
        installPlayServices();
        assertArrayEquals(new Object[] {false, "SERVICE_NOT_AVAILABLE", 8L}, register(8L, "error", "SERVICE_NOT_AVAILABLE"));
        C2DMReceiver.unregister(activity);
        // Once Play services is installed, unregister is sent to its package.
        assertEquals("com.google.android.gms", shadowOf(activity.getApplication()).getNextStartedService().getComponent().getPackageName());
    }

    @Test
    public void pushShowsNothingWithoutPushIdOrWhileGameStarted() {
        startGame();
        // A push while the game is started shows nothing, and so does one without a push id while
        // stopped.
        broadcast(push("Started", "p-1"));
        controller.pause().stop();
        broadcast(push("No id", null));
        assertEquals(0, notifications().size());
        controller.restart();
        controller.resume();
    }
}
