package com.syvanex.view;

/**
 * One subtitle text and the time it is due, in 90 kHz ticks. An empty text clears the screen.
 */
public final class SubtitleChunk {
    public String text;
    public long pts;
}
