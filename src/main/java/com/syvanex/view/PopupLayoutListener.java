package com.syvanex.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs on every global layout pass and keeps the popup tied to its anchor view.
 */
public class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LayoutHost popup;

    public PopupLayoutListener(LayoutHost popup) {
        this.popup = popup;
    }

    @Override
    public void onGlobalLayout() {
        // Only a showing, non-modal popup follows its anchor; it is dismissed once the anchor is gone.
        if (popup.isShowing()) {
            if (!popup.popupWindow.modal) {
                View anchor = popup.shownAnchorView;
                // A null anchor and an anchor hidden by itself or an ancestor both count as gone.
                if ((anchor == null) || (!anchor.isShown())) {
                    popup.dismiss();
                } else {
                    popup.popupWindow.show();
                }
            }
        }
    }
}
