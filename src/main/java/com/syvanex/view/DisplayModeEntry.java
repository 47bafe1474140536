/*
 * Wraps one Display.Mode with the player it was listed for; the getters read straight through to
 * the mode, and compareTo supplies the order used when the player's candidate modes are sorted.
 */
package com.syvanex.view;

import android.view.Display;

/**
 * A display mode the video player may choose. Modes sort by size, then refresh rate, ascending.
 */
public final class DisplayModeEntry implements Comparable<DisplayModeEntry> {

    public final PrimaryVideoPlayer player;
    public final Display.Mode mode;

    public DisplayModeEntry(PrimaryVideoPlayer player, Display.Mode mode) {
        this.player = player;
        this.mode = mode;
    }

    public int getModeId() {
        return mode.getModeId();
    }

    public float getRefreshRate() {
        return mode.getRefreshRate();
    }

    public int getPhysicalWidth() {
        return mode.getPhysicalWidth();
    }

    public int getPhysicalHeight() {
        return mode.getPhysicalHeight();
    }

    @Override
    public int compareTo(DisplayModeEntry other) {
        // Width decides first and height only on a tie, so 1920x1080 at 60 Hz sorts before
        // 3840x2160 at 24 Hz, while two 1920x1080 modes at 50 and 60 Hz fall through to
        // Float.compare and 50 comes first.
        int result = Integer.compare(getPhysicalWidth(), other.getPhysicalWidth());
        if (result == 0) {
            result = Integer.compare(getPhysicalHeight(), other.getPhysicalHeight());
        }
        if (result == 0) {
            result = Float.compare(getRefreshRate(), other.getRefreshRate());
        }
        return result;
    }
}
