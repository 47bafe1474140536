package com.syvanex.view;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Deque of timestamped samples; totalSize and clock are left to the code that fills the deque.
 */
public final class SampleWindow {
    public final Deque<Sample> entries = new LinkedList<>();
    public PlaybackClock clock;
    public long totalSize;

    static final class Sample {
        public final long timestamp;
        public long size;
        public double rate;
        public long playedFrames;

        public Sample(long timestamp, long frameCount, double rate) {
            // Every new sample starts with zero played frames.
            this.playedFrames = 0L;
            this.timestamp = timestamp;
            this.size = frameCount;
            this.rate = rate;
        }
    }
}
