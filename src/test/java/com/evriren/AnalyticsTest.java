/*
 * Robolectric tests that engine analytics calls, made on the game thread, reach the events and
 * user properties FirebaseAnalytics records. They also check an init ping, which logs numbered
 * start_game events as the main looper's clock runs, skips time spent paused and stops only when
 * the engine logs game_objects_created.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsTest extends GameTestBase {

    @Before
    public void clearFirebase() {
        // The recorded lists are static, so they are cleared to keep each test to its own events.
        FirebaseAnalytics.loggedEvents.clear();
        FirebaseAnalytics.userProperties.clear();
    }

    /** The numbers of the init pings Firebase got so far. */
    private static List<String> pings() {
        List<String> pings = new ArrayList<String>();
        synchronized (FirebaseAnalytics.loggedEvents) {
            for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.loggedEvents)
                if (event.name.equals("start_game") && "init_ping".equals(event.params.getString("id")))
                    pings.add(event.params.getString("name"));
        }
        return pings;
    }

    private static void runClock(int seconds) {
        // Advances the main looper's clock, running the tasks that fall due in that time, which is
        // what fires the ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void engineLogs(String type, String id, String name, String category) {
        activity.runInGameThread(() -> AMTRoot.logFirebaseEvent(type, id, name, category));
        // Drains the game thread so the event is logged before the test looks.
        drainGameThread();
    }

    @Test
    public void eventsAndParamsReachFirebaseAndInitPingRunsUntilGameObjectsCreated() {
        startGame();
        runClock(3);
        List<String> pings = pings();
        // Three seconds give at least three pings, numbered 1, 2 and 3.
        assertEquals(List.of("1", "2", "3"), pings.subList(0, 3));

        engineLogs("level_up", "screen-7", "level 3", "progress");
        activity.runInGameThread(() -> AMTRoot.setFirebaseParam("player-tier", "gold"));
        engineLogs("start_game", "bfg_start", "game_objects_created", "");
        FirebaseAnalytics.LoggedEvent levelUp = FirebaseAnalytics.loggedEvents.stream()
                .filter(e -> e.name.equals("level_up")).findFirst().get();
        assertEquals("screen-7", levelUp.params.getString("id"));
        assertEquals("level 3", levelUp.params.getString("name"));
        assertEquals("progress", levelUp.params.getString("category"));
        // The hyphen in player-tier becomes an underscore in the property name, while parameter
        // values such as screen-7 are kept as given.
        assertEquals("gold", FirebaseAnalytics.userProperties.get("player_tier"));

        int count = pings().size();
        runClock(3);
        // After game_objects_created, three more seconds add no ping.
        assertEquals(count, pings().size());
    }

    @Test
    public void initPingSkipsPausesKeepingItsNumbersAndOnlyGameObjectsCreatedStopsIt() {
        startGame();
        runClock(2);
        controller.pause();
        int count = pings().size();
        runClock(3);
        assertEquals(count, pings().size());

        controller.resume();
        // Another start_game event does not stop the ping.
        engineLogs("start_game", "bfg_start", "loading_done", "");
        runClock(2);
        List<String> pings = pings();
        assertTrue(pings.size() > count + 1);
        // Pings after the pause go on from the last number, so the numbers run 1, 2, 3 without a
        // gap.
        for (int i = 0; i < pings.size(); ++i)
            assertEquals(String.valueOf(i + 1), pings.get(i));
    }
}
