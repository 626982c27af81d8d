package com.evriren;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.*;

/** Calls the way the engine does, on the game thread, and reads what the engine received there. */
public abstract class EngineTestBase extends GameTestBase {

    protected <T> T onGame(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        activity.runInGameThread(task);
        drainGameThread();
        try {
            return task.get();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    protected void onGame(Runnable run) {
        onGame(Executors.callable(run));
    }

    /** The arguments of the count-th call of that name, once it has come on the game thread. */
    protected static Object[] awaitCall(String name, int count) {
        runUntil(() -> ShadowAMTRoot.calls(name).size() >= count);
        ShadowAMTRoot.Call call = ShadowAMTRoot.calls(name).get(count - 1);
        assertTrue(call.thread.startsWith("GLThread"));
        return call.args;
    }
}
