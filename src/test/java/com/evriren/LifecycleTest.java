package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's life from the refusals at start to the shutdown. */
public class LifecycleTest extends GameTestBase {

    /** Creates, starts and resumes the game with that launch intent (null: the default one). */
    static ActivityController<GameActivity> launch(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).create().start().resume().visible();
    }

    /** The engine's calls (its ad settings read left out), each checked to come on the game thread. */
    static List<String> engineCalls() {
        List<String> names = new ArrayList<String>();
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls()) {
            if (call.name.equals("getAdServiceParams"))
                continue;
            assertTrue(call.toString(), call.thread.startsWith("GLThread"));
            names.add(call.name);
        }
        return names;
    }

    @Test
    public void incompatibleModelShowsErrorClearsQueueAndFinishes() {
        ShadowBuild.setModel("Remix_x86 Tablet");
        controller = launch(null);
        activity = controller.get();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, your device type is not supported.", shadowOf(dialog).getMessage().toString());
        long until = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > until);
        // No later step ran: no purchase center, and the engine was never asked anything.
        assertNull(activity.mPurchaseCenter);
        assertTrue(ShadowAMTRoot.calls().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> activity.isFinishing());
    }

    @Test
    public void failedInitFinishes() {
        ShadowAMTRoot.initResult = false;
        controller = launch(null);
        activity = controller.get();
        runUntil(() -> activity.isFinishing());
        assertEquals(Arrays.asList("init"), engineCalls());
        assertTrue(activity.isSplashVisible());
    }

    @Test
    public void lifeCycleBackgroundUpdatingAndBackButtonReachEngine() throws Exception {
        startGame();
        drainGameThread();
        ShadowAMTRoot.reset();
        ShadowAMTRoot.needRunInBg = 1;
        controller.pause();
        runUntil(() -> ShadowAMTRoot.calls("process").size() >= 2);
        controller.stop().restart().resume();
        Thread.sleep(200);
        drainGameThread();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // No stand-in handles a result: the forwarding must just not fail.
        activity.onActivityResult(7552, 0, null);
        drainGameThread();
        List<String> calls = engineCalls();
        // The background updating stopped at the resume.
        assertTrue(calls.lastIndexOf("process") < calls.indexOf("onActivate"));
        calls.removeIf("process"::equals);
        assertEquals(Arrays.asList("multiplayerNeedRunInBg", "onDeactivate", "onEnterBackground", "onResumeForeground",
                "onActivate", "onBackBtnPressed"), calls);
    }

    @Test
    public void finishingShutsDownOnceThenReleasesManagers() throws Exception {
        GameActivity game = startGame();
        game.finish();
        controller.pause();
        game.startDestroy(); // as onDestroy does, before the game thread ran the shutdown
        runUntil(() -> currentActivity() == null);
        controller.stop().destroy();
        controller = null;
        assertEquals(Arrays.asList("init", "onActivate", "shutdown"), engineCalls());
        assertTrue(game.mPurchaseCenter == null && game.mAdCenter == null && game.mFBManager == null && game.mGameCenter == null
                && game.mRoot == null && game.mExpansionManager == null && game.mAMTFirebaseAnalytics == null);
        AMTRoot.exitApp(); // the engine's late exit finds no activity and does nothing
    }

    @Test
    public void newInstanceWaitsForPreviousShutdown() throws Exception {
        GameActivity first = startGame();
        // A new instance closed while it waits leaves the first one registered.
        launch(null).pause().stop().destroy();
        assertSame(first, currentActivity());
        ActivityController<GameActivity> second = launch(null);
        long until = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > until);
        // Still waiting: its splash step did not run.
        assertNull(second.get().mMainView);
        first.finish();
        controller.pause();
        ActivityController<GameActivity> firstController = controller;
        controller = second;
        activity = second.get();
        runUntil(() -> !activity.isSplashVisible());
        firstController.stop().destroy();
        assertEquals(Arrays.asList("init", "onActivate", "shutdown", "init", "onActivate"), engineCalls());
    }
}
