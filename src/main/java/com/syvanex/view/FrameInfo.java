package com.syvanex.view;

/**
 * Plane sizes of one planar YUV frame held in a software decoder slot.
 */
public final class FrameInfo {
    public int width;
    public int height;
    public int chromaWidth;
    public int chromaHeight;
}
