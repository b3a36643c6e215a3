package com.pelbelor.fep.aphone.util.record;

import android.os.SystemClock;

/**
 * Counts the time spent on a task: it runs from start, stops counting while paused, and ends on
 * release.
 */
public class StudyTimer {
    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;

    private int state = IDLE;
    private long spentMs;
    private long since;

    public void start() {
        spentMs = 0;
        since = SystemClock.elapsedRealtime();
        state = RUNNING;
    }

    public void pause() {
        if (state == RUNNING) {
            spentMs += SystemClock.elapsedRealtime() - since;
            state = PAUSED;
        }
    }

    public void resume() {
        if (state == PAUSED) {
            since = SystemClock.elapsedRealtime();
            state = RUNNING;
        }
    }

    public void release() {
        pause();
        state = IDLE;
    }

    /** The seconds counted so far. */
    public int getSpendTime() {
        long running = state == RUNNING ? SystemClock.elapsedRealtime() - since : 0;
        return (int) ((spentMs + running) / 1000);
    }
}
