/*
 * Exercises the game-center bridge of a started game. Tests call AMTRoot's gameCenter methods from
 * the test thread, and awaitCall reads their results back as engine callbacks on the game thread.
 * logIn must come first in any test needing a signed-in player, because it registers checker 77
 * and waits for the first status change. SDK screens the bridge opens are taken from the
 * activity's started-for-result intents and answered with receiveResult, which clears the
 * visible-UI flag. Other tests cover refusals when signed out or when feature flags are off, and
 * message boxes while a screen is up.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class GameCenterTest extends EngineTestBase {

    /** A game that turns its game-center features off (test only: the program's own start keeps them on). */
    public static class NoGCFeaturesActivity extends GameActivity {
        /**
         * Returning false here makes the bridge refuse every achievement, leaderboard and
         * saved-game request, as featuresTurnedOffByTheFlagsAreRefused checks.
         */
        @Override public boolean allowGCSavedGames() { return false; }
        @Override public boolean allowGCAchievements() { return false; }
        @Override public boolean allowGCLeaderboards() { return false; }
    }

    private void logIn() {
        // Every later status callback ends with this checker, as 77L.
        AMTRoot.gameCenterSetStatusChecker(77);
        AMTRoot.gameCenterLogin();
        assertEquals(true, awaitCall("onGameCenterLoggedInStatusChanged", 1)[0]);
    }

    /** The SDK screen once it is up. */
    private Intent sdkScreen() {
        // Waits for the UI flag first, since the screen may start after the call returns; the
        // latest started-for-result intent is then the screen.
        runUntil(() -> activity.getGameCenter().isUIVisible());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void closeSdkScreen(Intent screen) {
        // A cancelled result with no data closes any SDK screen and clears the visible flag.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        runUntil(() -> !activity.getGameCenter().isUIVisible());
    }

    @Test
    public void loginReportsStatusAndPlayerThenLogoutSignsOut() {
        startGame();
        logIn();
        // Logged-in state, a second flag that stays true throughout this test, then the checker
        // id.
        assertArrayEquals(new Object[] {true, true, 77L}, awaitCall("onGameCenterLoggedInStatusChanged", 1));
        assertTrue(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("Robin Quill", AMTRoot.gameCenterGetPlayerName());
        assertEquals("g04711235813", AMTRoot.gameCenterGetPlayerId());
        assertEquals("robin.quill@example.com", AMTRoot.gameCenterGetPlayerEmail());

        AMTRoot.gameCenterLogout();
        assertArrayEquals(new Object[] {false, true, 77L}, awaitCall("onGameCenterLoggedInStatusChanged", 2));
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("", AMTRoot.gameCenterGetPlayerName());

        // Signed out, login opens the sign-in screen: backing out stays signed out, signing in there logs in.
        AMTRoot.gameCenterLogin();
        // Login while signed out opens the sign-in intent instead of reporting at once; cancelling
        // it gives a third status call that is still false.
        Intent signIn = sdkScreen();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[] {false, true, 77L}, awaitCall("onGameCenterLoggedInStatusChanged", 3));
        AMTRoot.gameCenterLogin();
        // An OK result with an empty intent counts as signed in and restores the player's name.
        shadowOf(activity).receiveResult(sdkScreen(), Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Object[] {true, true, 77L}, awaitCall("onGameCenterLoggedInStatusChanged", 4));
        assertEquals("Robin Quill", AMTRoot.gameCenterGetPlayerName());
    }

    @Test
    public void friendsReachEngineAsPlist() throws Exception {
        startGame();
        logIn();
        // True means the request was accepted; the friends come later as plist XML together with
        // the request id 5 as a long.
        assertTrue(AMTRoot.gameCenterGetFriends(5));
        Object[] got = awaitCall("onGameCenterGetFriendsComplete", 1);
        assertEquals(5L, got[1]);
        List<?> friends = (List<?>) Plist.objectFromXml((String) got[0]);
        assertEquals(2, friends.size());
        Map<?, ?> second = (Map<?, ?>) friends.get(1);
        assertEquals("g01000000002", second.get("id"));
        assertEquals("Kim Lantern", second.get("name"));
    }

    @Test
    public void achievementsUpdateLoadAndShowUI() {
        startGame();
        logIn();
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("collector", 50, 7));
        assertArrayEquals(new Object[] {true, "collector", 7L}, awaitCall("onGameCenterAchievementUpdated", 1));
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("first_win", 100, 8));
        assertArrayEquals(new Object[] {true, "first_win", 8L}, awaitCall("onGameCenterAchievementUpdated", 2));
        // An unknown achievement is still accepted. Its failure shows only as false in the
        // callback.
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("no_such", 100, 9));
        assertArrayEquals(new Object[] {false, "no_such", 9L}, awaitCall("onGameCenterAchievementUpdated", 3));

        // The callback carries arrays indexed like the ids: names, descriptions, progress and two
        // boolean arrays, with the request id last.
        assertTrue(AMTRoot.gameCenterLoadAchievements(6));
        Object[] got = awaitCall("onGameCenterLoadAchievementsComplete", 1);
        assertEquals(true, got[0]);
        assertArrayEquals(new String[] {"first_win", "collector", "secret_room"}, (String[]) got[1]);
        assertEquals("Collector", ((String[]) got[2])[1]);
        assertEquals("Collect 10 gems", ((String[]) got[3])[1]);
        // Progress echoes the updates above: first_win 100, collector 50, and 0 for the one never
        // updated.
        assertArrayEquals(new double[] {100, 50, 0}, (double[]) got[4], 0.001);
        assertArrayEquals(new boolean[] {false, false, true}, (boolean[]) got[5]);
        assertArrayEquals(new boolean[] {false, true, false}, (boolean[]) got[6]);
        assertEquals(6L, got[7]);

        assertTrue(AMTRoot.gameCenterShowAchievementsUI());
        Intent screen = sdkScreen();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.getAction());
        closeSdkScreen(screen);
    }

    @Test
    public void leaderboardScoreSubmittedThenShown() {
        startGame();
        logIn();
        assertTrue(AMTRoot.gameCenterSubmitScoreToLeaderboard(1200, "high_score"));
        assertTrue(AMTRoot.gameCenterShowLeaderboardsUI("high_score"));
        Intent screen = sdkScreen();
        // The leaderboard screen carries the id and the score just submitted, 1200, as extras.
        assertEquals("high_score", screen.getStringExtra("leaderboard_id"));
        assertEquals(1200, screen.getLongExtra("player_score", 0));
        closeSdkScreen(screen);
    }

    @Test
    public void savedGameSavedThenLoaded() {
        startGame();
        logIn();
        assertTrue(AMTRoot.gameCenterSaveGame("level=3".getBytes(), "slot 1", 8));
        assertArrayEquals(new Object[] {true, "slot 1", 8L}, awaitCall("onGameCenterSaveGameFinished", 1));
        assertTrue(AMTRoot.gameCenterLoadGame("slot 1", 9));
        Object[] got = awaitCall("onGameCenterLoadGameFinished", 1);
        assertArrayEquals("level=3".getBytes(), (byte[]) got[0]);
        assertEquals("slot 1", got[1]);
        assertEquals(9L, got[2]);
        // A saved game never made comes back as null data.
        assertTrue(AMTRoot.gameCenterLoadGame("slot 2", 10));
        assertArrayEquals(new Object[] {null, "slot 2", 10L}, awaitCall("onGameCenterLoadGameFinished", 2));
    }

    @Test
    public void advertisingIdReachesInit() {
        GameActivity game = startGame();
        // The advertising id is init's eighth argument, and the activity keeps the same value.
        assertEquals("6b1f0d2e-4a7c-4e93-b5d8-9c3a2f71e0b4", ShadowAMTRoot.calls("init").get(0).args[7]);
        assertEquals("6b1f0d2e-4a7c-4e93-b5d8-9c3a2f71e0b4", game.mAdvertisingId);
    }

    @Test
    public void signedOutRequestsAreRefusedAndReportNothing() {
        startGame();
        assertTrue(AMTRoot.gameCenterIsSupported());
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("", AMTRoot.gameCenterGetPlayerName() + AMTRoot.gameCenterGetPlayerId() + AMTRoot.gameCenterGetPlayerEmail());
        // Each call returns false, so the || chain evaluates every one; a single true would stop
        // it and fail the assert.
        assertFalse(AMTRoot.gameCenterGetFriends(1) || AMTRoot.gameCenterLoadAchievements(2)
                || AMTRoot.gameCenterUpdateAchievementProgress("first_win", 100, 3) || AMTRoot.gameCenterShowAchievementsUI()
                || AMTRoot.gameCenterSubmitScoreToLeaderboard(5, "high_score") || AMTRoot.gameCenterShowLeaderboardsUI("high_score")
                || AMTRoot.gameCenterSaveGame(new byte[1], "slot", 4) || AMTRoot.gameCenterLoadGame("slot", 5));
        // Logout while signed out must report no status change even with a checker set. Draining
        // the game thread first keeps a queued callback from escaping the scan.
        AMTRoot.gameCenterSetStatusChecker(77);
        AMTRoot.gameCenterLogout();
        drainGameThread();
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
            assertFalse(call.toString(), call.name.startsWith("onGameCenter"));
        assertFalse(activity.getGameCenter().isUIVisible());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void featuresTurnedOffByTheFlagsAreRefused() {
        // Built directly because startGame only builds GameActivity. The raw cast puts the
        // subclass controller in the GameActivity field, hence the suppressed warnings.
        controller = (ActivityController) Robolectric.buildActivity(NoGCFeaturesActivity.class).create().start().resume().visible();
        activity = controller.get();
        runUntil(() -> !activity.isSplashVisible());
        logIn();
        assertFalse(AMTRoot.gameCenterLoadAchievements(2) || AMTRoot.gameCenterUpdateAchievementProgress("first_win", 100, 3)
                || AMTRoot.gameCenterShowAchievementsUI());
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(5, "high_score") || AMTRoot.gameCenterShowLeaderboardsUI("high_score"));
        assertFalse(AMTRoot.gameCenterSaveGame(new byte[1], "slot", 4) || AMTRoot.gameCenterLoadGame("slot", 5));
        // Friends have no flag.
        assertTrue(AMTRoot.gameCenterGetFriends(1));
    }

    @Test
    public void messageBoxSkippedWhileGameCenterScreenIsUp() {
        startGame();
        logIn();
        assertTrue(AMTRoot.gameCenterShowLeaderboardsUI(""));
        Intent screen = sdkScreen();
        // With an SDK screen up, the box is skipped: it reports closed with 31 at once and no
        // dialog appears.
        AMTRoot.showMessageBox("Title", "Text", 31);
        assertArrayEquals(new Object[] {31L}, awaitCall("onMessageBoxClosed", 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        closeSdkScreen(screen);
        AMTRoot.showMessageBox("Title", "Text", 32);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The second box is shown but never clicked, so after draining, only the close of box 31
        // is recorded.
        drainGameThread();
        assertEquals(1, ShadowAMTRoot.calls("onMessageBoxClosed").size());
    }
}
