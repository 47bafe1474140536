package com.syvanex.view;

import android.content.Context;
import android.view.Surface;

import java.util.List;

/**
 * The requests a playback owner makes. Apart from setup and stop they only queue a command for
 * the player thread; serial is the value connect returned.
 */
public interface PlaybackControl {

    void setup(Context context, SDAVSource source, Surface surface, PlaybackListener listener);

    int connect(List<String> urls);

    void flush(int serial);

    void pause(int serial);

    void resume(int serial);

    // Moves by offset seconds from the current position.
    void seek(int serial, int offset);

    // Moves to the given second of the stream.
    void seekTo(int serial, int position);

    void toggleZoom(int serial);

    void toggleSubtitles(int serial);

    void setSubtitleTrack(int serial, int subtitleTrack);

    void displayChanged(int serial);

    void blockAv(int serial);

    void unblockAv(int serial);

    void requestPosition(int serial);

    void stop();
}
