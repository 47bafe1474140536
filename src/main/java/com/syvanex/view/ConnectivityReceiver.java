package com.syvanex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the controller for volume changes, headset plugs and HDMI audio plugs. A plug
 * reroutes the audio output; a volume change during AC3 passthrough, where the app's volume has
 * no effect, tells the user to use the TV's volume instead.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    public final PlaybackController controller;

    public ConnectivityReceiver(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SDAVSource.native_debug_msg("SDPlayer", "broadcast: " + action);
        if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
            PrimaryAudioPlayer audioOut = controller.audioOut;
            if (audioOut != null && audioOut.isPassthrough()) {
                controller.showSurroundToast();
            }
        } else {
            controller.routingChanged();
        }
    }
}
