/*
 * Shows a ListMenuPopup, but only if its anchor view is attached to a window.
 */
package com.syvanex.view;

import android.view.View;

public class WindowTokenRunnable implements Runnable {

    public final ListMenuPopup host;

    @Override
    public void run() {
        View anchor = this.host.anchorView;
        // A null anchor, or one without a window token, skips show, so it does nothing until the
        // anchor is attached.
        if (anchor != null && anchor.getWindowToken() != null) {
            this.host.show();
        }

    }

    public WindowTokenRunnable(ListMenuPopup host) {
        this.host = host;
    }
}
