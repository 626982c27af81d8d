/*
 * Checks how launch intents, new intents and touches become engine calls on the game thread.
 * Notification extras become local or push notification calls; when they arrive before init they
 * are held and sent after onActivate. Touches are forwarded only once the splash is gone, and a
 * lift outside a focused text field ends that field. Each test reads the recorded call order
 * through LifecycleTest.engineCalls.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

/** Notifications and touches reaching the engine. */
public class InputTest extends GameTestBase {

    @Test
    public void launchTagAndNewIntentPushIdReachEngine() {
        controller = LifecycleTest.launch(new Intent().putExtra("localNotificationTag", 7));
        activity = controller.get();
        runUntil(() -> !activity.isSplashVisible());
        controller.newIntent(new Intent().putExtra("remoteNotificationPushId", "push-1"));
        drainGameThread();
        assertEquals(Arrays.asList("init", "onActivate", "onReceiveLocalNotification", "onReceivePushNotification"),
                LifecycleTest.engineCalls());
        // The local tag arrives as the int 7, not a long.
        assertEquals(7, ShadowAMTRoot.calls("onReceiveLocalNotification").get(0).args[0]);
        assertEquals("push-1", ShadowAMTRoot.calls("onReceivePushNotification").get(0).args[0]);
    }

    @Test
    public void notificationBeforeInitIsBufferedAndIntentWithoutExtrasIgnored() {
        controller = org.robolectric.Robolectric.buildActivity(GameActivity.class).create();
        activity = controller.get();
        // The activity is only created and init has not run, so the push id is held rather than
        // sent.
        controller.newIntent(new Intent().putExtra("remoteNotificationPushId", "early"));
        assertTrue(ShadowAMTRoot.calls().isEmpty());
        controller.start().resume().visible();
        runUntil(() -> !activity.isSplashVisible());
        // An intent with neither extra adds no call.
        controller.newIntent(new Intent());
        drainGameThread();
        assertEquals(Arrays.asList("init", "onActivate", "onReceivePushNotification"), LifecycleTest.engineCalls());
        assertEquals("early", ShadowAMTRoot.calls("onReceivePushNotification").get(0).args[0]);
    }

    @Test
    public void touchesReachEngineAfterSplashAndLiftOutsideEndsTextField() {
        controller = LifecycleTest.launch(null);
        activity = controller.get();
        runUntil(() -> activity.mMainView != null);
        assertTrue(activity.isSplashVisible());
        // Action 0 is ACTION_DOWN at 5,5 during the splash. It is dropped, so the later touch
        // gives the only onInputEvent.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 5, 5, 0));
        runUntil(() -> !activity.isSplashVisible());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 50, 0));
        drainGameThread();
        assertEquals(Arrays.asList("init", "onActivate", "onInputEvent"), LifecycleTest.engineCalls());
        Object[] a = ShadowAMTRoot.calls("onInputEvent").get(0).args;
        // The arrays of x and y coordinates are each followed by 1 for the single touch, then
        // comes the action.
        assertEquals(Arrays.asList(40f, 1, 50f, 1, MotionEvent.ACTION_DOWN), Arrays.asList(((float[]) a[0])[0], a[1], ((float[]) a[2])[0], a[3], a[4]));

        activity.runInGameThread(() -> AMTRoot.createTextField(10, 10, 100, 40, "DejaVuSans", 20, 0, "hello", 0, 99L, 0,
                false, false, false, false));
        View window = activity.getWindow().getDecorView();
        runUntil(() -> window.findFocus() instanceof MyTextField);
        // Robolectric's activity does not follow the window's focus by itself.
        shadowOf(activity).setCurrentFocus(window.findFocus());
        // Lifted at 250,300, well clear of the field placed at 10,10, the touch ends the field,
        // which reports false instead of a forced removal's true.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 300, 0));
        drainGameThread();
        ShadowAMTRoot.Call entered = ShadowAMTRoot.calls("onTextEntered").get(0);
        assertTrue(entered.thread.startsWith("GLThread"));
        assertEquals(Arrays.asList("hello", 99L, false), Arrays.asList(entered.args));
    }
}
