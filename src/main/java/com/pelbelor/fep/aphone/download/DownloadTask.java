/*
 * Keeps a registry of download tasks keyed by a long, each holding a state, a progress value and a
 * cancel flag. The static methods all lock on the class, and the per-task fields are volatile, so
 * a downloading thread can update a task and another thread can read it without taking the lock.
 * cancelAll sets each task's flag before dropping it from the registry, so a download that still
 * holds its task can see the flag.
 */
package com.pelbelor.fep.aphone.download;

import com.pelbelor.fep.aphone.event.DownloadEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The state and progress of one download (DownloadCacheHelper), found by its key.
 */
public class DownloadTask {
    private static final Map<Long, DownloadTask> TASKS = new HashMap<>();

    private final long key;
    private volatile DownloadEvent.DownloadState state = DownloadEvent.DownloadState.LOADING;
    private volatile int progress;
    volatile boolean cancelled;

    private DownloadTask(long key) {
        this.key = key;
    }

    /**
     * Puts the new task in the registry, replacing any earlier task with the same key; find
     * returns null for a key that was never created or has been removed.
     */
    static synchronized DownloadTask create(long key) {
        DownloadTask task = new DownloadTask(key);
        TASKS.put(key, task);
        return task;
    }

    public static synchronized DownloadTask find(long key) {
        return TASKS.get(key);
    }

    public static synchronized void remove(long key) {
        TASKS.remove(key);
    }

    /** Stops every running download. */
    public static synchronized void cancelAll() {
        for (DownloadTask task : TASKS.values()) {
            task.cancelled = true;
        }
        // After this, find returns null for every key, but tasks already handed out keep their
        // cancelled flag set.
        TASKS.clear();
    }

    public long getKey() {
        return key;
    }

    public DownloadEvent.DownloadState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    void update(DownloadEvent.DownloadState state, int progress) {
        this.state = state;
        this.progress = progress;
    }
}
