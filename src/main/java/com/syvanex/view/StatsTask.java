package com.syvanex.view;

import java.util.TimerTask;

/**
 * Logs a player's statistics each time its timer fires. It reads the player's fields without
 * locking, so the figures are a snapshot that may be slightly stale.
 */
public final class StatsTask extends TimerTask {

    public final PrimaryVideoPlayer videoPlayer;
    public final PrimaryAudioPlayer audioPlayer;

    public StatsTask(PrimaryVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
        this.audioPlayer = null;
    }

    public StatsTask(PrimaryAudioPlayer audioPlayer) {
        this.videoPlayer = null;
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void run() {
        if (videoPlayer != null) {
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "stats: " + videoPlayer.mimeType + " "
                    + videoPlayer.width + "x" + videoPlayer.height + (videoPlayer.interlaced ? "i" : "p")
                    + ", software: " + (videoPlayer.softDecoder != null) + ", dropped: " + videoPlayer.dropCount);
        } else {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "stats: " + audioPlayer.mimeType
                    + ", rate: " + audioPlayer.outputSampleRate + ", channels: " + audioPlayer.outputChannelCount
                    + ", passthrough: " + audioPlayer.ac3Passthrough + ", bytes written: " + audioPlayer.bytesWritten);
        }
    }
}
