package com.syvanex.view;

import java.util.List;

/**
 * One request queued for the PlaybackController thread. serial ties it to a connect; commands
 * whose serial is not the current one are dropped there.
 */
public final class PlaybackCommand {

    public enum CommandType {
        CONNECT,
        TERMINATE,
        PAUSE,
        RESUME,
        SEEK,
        TOGGLE_ZOOM,
        SEND_POSITION,
        DISPLAY_CHANGED,
        TOGGLE_SUBTITLE_TRACK,
        SET_SUBTITLE_TRACK,
        BLOCK_AV,
        UNBLOCK_AV,
        ROUTING_CHANGE,
    }

    public final CommandType type;
    public final int serial;
    // CONNECT only; an empty list disconnects without connecting again.
    public final List<String> urls;
    // SEEK only: an absolute second, or -1 to move by offset from the current position.
    public final int position;
    public final int offset;
    // SET_SUBTITLE_TRACK only.
    public final int track;

    public PlaybackCommand(List<String> urls, int serial) {
        this(CommandType.CONNECT, serial, urls, -1, 0, 0);
    }

    public PlaybackCommand(CommandType type, int serial) {
        this(type, serial, null, -1, 0, 0);
    }

    public PlaybackCommand(CommandType type, int serial, int track) {
        this(type, serial, null, -1, 0, track);
    }

    public PlaybackCommand(CommandType type, int serial, int position, int offset) {
        this(type, serial, null, position, offset, 0);
    }

    private PlaybackCommand(CommandType type, int serial, List<String> urls, int position, int offset, int track) {
        this.type = type;
        this.serial = serial;
        this.urls = urls;
        this.position = position;
        this.offset = offset;
        this.track = track;
    }
}
