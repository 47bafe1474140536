package com.syvanex.view;

/**
 * Where the output players report a failed or ended stream; each report ends playback of the
 * current connect.
 */
public interface PlaybackErrorSink {

    void reportVideoStreamEnd(String message);

    void reportAudioStreamEnd(String message);

    void reportAudioError();

    void reportVideoCodecError();

    void reportAudioCodecError();
}
