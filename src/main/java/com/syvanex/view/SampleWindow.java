package com.syvanex.view;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Deque of timestamped samples; totalSize and current are left to the code that fills the deque.
 */
public final class SampleWindow {
    public final Deque<Sample> entries = new LinkedList();
    public PlaybackClock current;
    public long totalSize;

    static final class Sample {
        public final long timestamp;
        public long size;
        public double score;
        public long hits;

        public Sample(long timestamp, long dataSize, double score) {
            // Every new sample starts with zero hits.
            this.hits = 0L;
            this.timestamp = timestamp;
            this.size = dataSize;
            this.score = score;
        }
    }
}
