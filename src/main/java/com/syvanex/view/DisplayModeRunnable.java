package com.syvanex.view;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Applies the chosen display mode to the player's Activity window. Posted to the main looper,
 * since window attributes may only change there.
 */
public final class DisplayModeRunnable implements Runnable {

    public final PrimaryVideoPlayer player;
    public final WindowManager.LayoutParams layoutParams;

    public DisplayModeRunnable(PrimaryVideoPlayer player, WindowManager.LayoutParams layoutParams) {
        this.player = player;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "apply display mode: " + layoutParams.preferredDisplayModeId);
        ((Activity) player.context).getWindow().setAttributes(layoutParams);
    }
}
