/*
 * Starts the whole game with startGame and checks what the start queue leaves: each manager, the
 * native init call that ShadowAMTRoot records (its arguments and thread), init coming before
 * onActivate, and the loading views removed. The second test adds its own loading text view to
 * drive onInitialLoadingProgress, because a finished start has already removed the original one.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends GameTestBase {

    @Test
    public void startRunsEveryStepThenInitShowsLoadingAndRemovesSplash() {
        GameActivity game = startGame();

        // Every manager the start queue makes exists, in order up to the advertising id.
        assertTrue(game.mPurchaseCenter != null && game.mAdCenter != null && game.mFBManager != null
                && game.mGameCenter != null && game.mExpansionManager != null && game.mMainView != null);
        // Argument 7 of the first init call must be the advertising id the activity stored.
        assertEquals(ShadowAMTRoot.calls("init").get(0).args[7], game.mAdvertisingId);

        ShadowAMTRoot.Call init = ShadowAMTRoot.calls("init").get(0);
        // The recorded thread name shows init ran on a GL thread, not on the main looper.
        assertTrue(init.thread.startsWith("GLThread"));
        // The empty default makes a missing device id fail the length check below. The stored
        // value must also equal init argument 6.
        String deviceId = game.getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE).getString("amt_device_udid_new", "");
        assertEquals(36, deviceId.length());
        assertEquals(game.getApplicationInfo().sourceDir, init.args[0]);
        assertEquals(game.getFilesDir().getAbsolutePath(), init.args[2]);
        assertEquals(game.getCacheDir().getAbsolutePath(), init.args[4]);
        assertEquals(deviceId, init.args[6]);
        assertEquals("com.evriren", game.getAppParams().bundleId);

        List<String> names = new ArrayList<String>();
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
            names.add(call.name);
        // indexOf gives -1 for a missing name, so this also fails if onActivate was never called.
        assertTrue(names.indexOf("onActivate") > names.indexOf("init"));

        // The loading text reached 100% and completion removed the splash, bar and text.
        RelativeLayout main = (RelativeLayout) game.findViewById(R.id.mainLayout);
        assertNull(main.findViewWithTag("AMTSplashScreen"));
        assertNull(game.findViewById(R.id.loadingBar));
        assertNull(game.findViewById(R.id.loadingText));
        // Only MainView remains in the main layout after the splash, bar and text are removed.
        assertEquals(1, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof MainView);
    }

    @Test
    public void loadingProgressShowsPercent() {
        GameActivity game = startGame();
        // The splash is gone after a full start, so show progress on a fresh text view.
        RelativeLayout main = (RelativeLayout) game.findViewById(R.id.mainLayout);
        TextView text = new TextView(game);
        text.setId(R.id.loadingText);
        main.addView(text);
        // 4550 shows as "Loading 45%": the value is divided by 100 and the fraction dropped.
        game.onInitialLoadingProgress(4550);
        // The text is updated later rather than within the call, so the test waits for it.
        runUntil(() -> text.getText().toString().equals("Loading 45%"));
        main.removeView((View) text);
    }
}
