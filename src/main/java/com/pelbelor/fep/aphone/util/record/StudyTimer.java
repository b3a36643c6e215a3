package com.pelbelor.fep.aphone.util.record;

import android.os.SystemClock;

/**
 * Counts the time spent on a screen while it is in front: start, then pause and resume with the
 * screen; release ends the count.
 */
public class StudyTimer {
    private long spentMs;
    // when the running stretch began, -1 while not running
    private long runningSince = -1;
    private boolean started;

    /**
     * Restarts the count from zero and runs it at once; resume does nothing until start has been
     * called.
     */
    public void start() {
        spentMs = 0;
        started = true;
        runningSince = SystemClock.elapsedRealtime();
    }

    public void pause() {
        if (runningSince >= 0) {
            spentMs += SystemClock.elapsedRealtime() - runningSince;
            runningSince = -1;
        }
    }

    public void resume() {
        if (started && runningSince < 0) {
            runningSince = SystemClock.elapsedRealtime();
        }
    }

    public void release() {
        pause();
        started = false;
    }

    /** The seconds spent so far. */
    public int getSpendTime() {
        // A running stretch counts up to now without ending it; the seconds are truncated, so 1999
        // ms gives 1.
        long ms = spentMs + (runningSince >= 0 ? SystemClock.elapsedRealtime() - runningSince : 0);
        return (int) (ms / 1000);
    }
}
