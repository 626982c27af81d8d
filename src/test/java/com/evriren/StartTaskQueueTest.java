/*
 * Checks the start task queue on the main looper: steps run in the order added, a step added with
 * a 100 ms delay waits that long, the async step runs on a thread with no looper, the queue holds
 * until continueRun is called, and clear drops every step still waiting.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public class StartTaskQueueTest extends GameTestBase {

    @Test
    public void stepsRunInOrderWaitForContinueRunAndStopAtClear() {
        // Synchronized because the async step writes to the log from a background thread.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        StartTaskQueue queue = new StartTaskQueue();
        queue.add(() -> log.add("first"));
        queue.add(() -> log.add("delayed"), 100, false);
        queue.addAsync(() -> log.add(Looper.myLooper() == null ? "background" : "ui"));
        // The log shows "inner returns" before "ui", so calling continueRun inside a step does not
        // run the next step within that call.
        queue.add(() -> { log.add("inner"); queue.continueRun(); log.add("inner returns"); }, 0, false);
        queue.add(() -> log.add(Looper.myLooper() == Looper.getMainLooper() ? "ui" : "background"));
        queue.add(() -> { log.add("clear"); queue.clear(); });
        queue.add(() -> log.add("dropped"));
        queue.run(0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        assertEquals(Arrays.asList("first"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(Arrays.asList("first", "delayed"), log);
        // Held until continueRun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, log.size());
        queue.continueRun();
        runUntil(() -> log.contains("clear"));
        // After clear, 100 ms more of wall time gives a dropped step the chance to run, so the
        // final list proves "dropped" never ran.
        long until = System.currentTimeMillis() + 100;
        runUntil(() -> System.currentTimeMillis() > until);
        assertEquals(Arrays.asList("first", "delayed", "background", "inner", "inner returns", "ui", "clear"), log);
    }
}
