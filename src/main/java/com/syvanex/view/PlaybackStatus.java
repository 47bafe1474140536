package com.syvanex.view;

/**
 * Each output player marks itself done once it has paused, so the controller knows when all of
 * them have stopped taking data.
 */
public interface PlaybackStatus {

    void markVideoDone();

    void markAudioDone();

    void markSubtitlesDone();
}
