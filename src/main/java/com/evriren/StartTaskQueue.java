package com.evriren;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Runs the start steps one after another, in the order they were added, on the UI thread. A step
 * added with autoContinue false holds the queue until continueRun() is called, which may happen
 * from inside the step itself. Async steps run on a background thread and the queue goes on on
 * the UI thread afterwards.
 */
public class StartTaskQueue {

    private static class Task {
        Runnable runnable;
        long delayMs;
        boolean autoContinue;
        boolean async;
    }

    private final LinkedList<Task> mTasks = new LinkedList<Task>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mRunNext = new Runnable() {
        @Override
        public void run() {
            runNext();
        }
    };

    public void add(Runnable runnable) {
        add(runnable, 0, true);
    }

    public void add(Runnable runnable, long delayMs, boolean autoContinue) {
        addTask(runnable, delayMs, autoContinue, false);
    }

    public void addAsync(Runnable runnable) {
        addAsync(runnable, 0);
    }

    public void addAsync(Runnable runnable, long delayMs) {
        addTask(runnable, delayMs, true, true);
    }

    public void run(long delayMs) {
        mHandler.postDelayed(mRunNext, delayMs);
    }

    /**
     * Posted, so a step that calls it from inside itself finishes before the next one starts.
     */
    public void continueRun() {
        mHandler.post(mRunNext);
    }

    /**
     * Drops the steps not yet started; a step already running finishes.
     */
    public synchronized void clear() {
        mTasks.clear();
    }

    private synchronized void addTask(Runnable runnable, long delayMs, boolean autoContinue, boolean async) {
        Task task = new Task();
        task.runnable = runnable;
        task.delayMs = delayMs;
        task.autoContinue = autoContinue;
        task.async = async;
        mTasks.add(task);
    }

    private synchronized Task poll() {
        return mTasks.poll();
    }

    private void runNext() {
        final Task task = poll();
        if (task == null)
            return;

        if (task.async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (task.delayMs > 0) {
                        try {
                            Thread.sleep(task.delayMs);
                        } catch (InterruptedException ex) {
                            AMTActivity.log("StartTaskQueue", "Sleep interrupted: " + ex.getLocalizedMessage());
                        }
                    }
                    task.runnable.run();
                    continueRun();
                }
            }, "StartTaskQueue").start();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.runnable.run();
                    if (task.autoContinue)
                        runNext();
                }
            }, task.delayMs);
        }
    }
}
