package com.syvanex.view;

/**
 * Audio routing and device questions asked by the audio output and its receivers.
 */
public interface PlaybackEvents {

    void routingChanged();

    boolean isHeadsetOrBluetoothConnected();

    boolean isTelevisionMode();

    void showSurroundToast();
}
