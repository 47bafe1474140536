package com.syvanex.view;

import android.media.tv.TvContentRating;
import android.view.View;

/**
 * What a PlaybackController reports back to its owner. Calls come from the controller and player
 * threads, not the UI thread; each carries the serial of the connect it belongs to where one is
 * given.
 */
public interface PlaybackListener {

    // Every URL of the connect with this serial failed; errors holds their messages.
    void onConnectFailed(int serial, String errors);

    // Playback of the stream with this serial failed after it had connected.
    void onPlaybackError(int serial, String errors);

    void onConnected();

    // Duration and position are whole seconds; seekable is nonzero when the stream can seek.
    void onPositionUpdate(int serial, long durationSeconds, long positionSeconds, long seekable);

    // The view the video is shown in, or null when there is none.
    View getVideoView();

    void setScaledVideoSize(int width, int height);

    void setVideoSize(int width, int height);

    void onFormatChanged(int channelCount, int sampleRate);

    boolean isDrmSupported();

    void setContentRating(TvContentRating rating);

    // An empty text clears the subtitle on screen.
    void showSubtitle(String text);

    void showMessage(String message);

    boolean getUserEnabledAc3State();
}
