package com.evriren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts GameActivity on the phone stand-in and shuts it down after each test, so that the next
 * test's activity does not wait for this one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void resetEngine() {
        ShadowAMTRoot.reset();
    }

    /** Creates, starts and resumes the game and runs the start queue until the splash is gone. */
    protected GameActivity startGame() {
        controller = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
        activity = controller.get();
        runUntil(() -> !activity.isSplashVisible());
        return activity;
    }

    /** Runs the main looper (and lets the game thread work) until the condition holds. */
    protected static void runUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            assertTrue("condition not reached in time", condition.call());
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits until what was queued on the game thread so far has run. */
    protected void drainGameThread() {
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(activity.runInGameThread(done::countDown));
        runUntil(() -> done.await(1, TimeUnit.MILLISECONDS));
    }

    protected static AMTActivity currentActivity() throws Exception {
        Field field = AMTActivity.class.getDeclaredField("msCurrentActivity");
        field.setAccessible(true);
        return (AMTActivity) field.get(null);
    }

    @After
    public void shutDownGame() throws Exception {
        if (controller == null)
            return;
        // As on a phone, the shutdown queued on the game thread by onPause gets time to run
        // before the window and its game thread go away.
        activity.finish();
        controller.pause();
        runUntil(() -> currentActivity() == null);
        controller.stop().destroy();
    }
}
