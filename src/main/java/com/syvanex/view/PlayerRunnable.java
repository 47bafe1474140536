/*
 * Adapts a PrimaryVideoPlayer to Runnable, so that run does nothing but enter the player's loop
 * and return when it ends.
 */
package com.syvanex.view;

/**
 * Body of the video player's thread.
 */
public final class PlayerRunnable implements Runnable {

    public final PrimaryVideoPlayer player;

    public PlayerRunnable(PrimaryVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.runPlayerLoop();
    }
}
