package com.syvanex.view;

/**
 * A request queued for one of the output players (video, audio or subtitles). Each player acts
 * on the types it knows and ignores the rest.
 */
public final class PlayerCommand {

    public enum CommandType {
        STOP,
        PAUSE,
        RESUME,
        FLUSH2PAUSE,
        RECONFIGURE,
        ROUTING_CHANGE,
        BLOCK_AV,
        UNBLOCK_AV,
        TOGGLE_SUBTITLE_TRACK,
    }

    public final CommandType type;

    public PlayerCommand(CommandType type) {
        this.type = type;
    }
}
