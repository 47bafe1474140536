package com.syvanex.view;

import android.widget.Toast;

/**
 * Run on the UI thread when the system MPEG-2 decoder is passed over for this video, to tell the
 * user it is decoded in software instead.
 */
public final class BlacklistNotifier implements Runnable {

    public final PrimaryVideoPlayer player;

    public BlacklistNotifier(PrimaryVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        Toast.makeText(player.context, "The system MPEG-2 decoder is not used for " + player.height
                + " line video on this device; it is decoded in software.", Toast.LENGTH_LONG).show();
    }
}
