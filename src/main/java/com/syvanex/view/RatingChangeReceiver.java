package com.syvanex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the blocked ratings or the parental controls setting change; the subtitle player then
 * reports its last content advisory again so the new settings apply to it.
 */
public final class RatingChangeReceiver extends BroadcastReceiver {

    public final SubtitlePlayer player;

    public RatingChangeReceiver(SubtitlePlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SDAVSource.native_debug_msg("SDSubtitlePlayer", "ratings change: " + intent.getAction());
        player.advisoryChanged = true;
    }
}
