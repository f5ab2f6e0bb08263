/*
 * Process-wide queue that runs Runnables on new threads, starting one only while fewer than five
 * are running. A task counts as running until onTaskFinished is called with the same Runnable
 * instance; that call frees its slot and starts the oldest pending task.
 */
package com.selravel.util;

import java.util.ArrayList;

public class TaskThrottle {
    private static final String TAG = TaskThrottle.class.getName();

    private static TaskThrottle instance = null;

    public static TaskThrottle getInstance() {
        if (instance == null) {
            instance = new TaskThrottle();
        }
        return instance;
    }

    private ArrayList<Runnable> running = new ArrayList<Runnable>();
    private ArrayList<Runnable> pending = new ArrayList<Runnable>();

    private void startNext() {
        if (!pending.isEmpty()) {
            Runnable task = pending.get(0);
            pending.remove(0);
            running.add(task);
            new Thread(task).start();
        }
    }

    public synchronized void execute(Runnable runnable) {
        pending.add(runnable);

        // 最多同时运行5个任务
        if (running.size() < 5) {
            startNext();
        }
    }

    public synchronized void onTaskFinished(Runnable runnable) {
        running.remove(runnable);
        startNext();
    }
}
