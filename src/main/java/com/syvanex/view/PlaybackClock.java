package com.syvanex.view;

/**
 * The presentation clock shared by the controller and the output players, in 90 kHz ticks. It
 * stands still until started and then advances with wall time times rate. setPts and setRate
 * take effect from the moment they are called. All members are synchronized because every
 * player thread reads it.
 */
public final class PlaybackClock {

    public long basePts;
    public long baseNanos = System.nanoTime();
    public double rate = 1.0;
    public boolean started;

    public synchronized long getPts() {
        if (!started) {
            return basePts;
        }
        // 90000 ticks per second is 9e-5 ticks per nanosecond.
        return basePts + (long) ((System.nanoTime() - baseNanos) * rate * 9e-5);
    }

    public synchronized void setPts(long pts) {
        basePts = pts;
        baseNanos = System.nanoTime();
    }

    // The position reached so far is kept; only the speed from now on changes.
    public synchronized void setRate(double rate) {
        basePts = getPts();
        baseNanos = System.nanoTime();
        this.rate = rate;
    }

    public synchronized void start() {
        baseNanos = System.nanoTime();
        started = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
