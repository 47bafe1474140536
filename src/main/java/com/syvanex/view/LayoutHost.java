package com.syvanex.view;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Shows a ListMenuPopup under an anchor view and keeps it there: while showing, a global layout
 * listener follows the anchor and a detach listener cleans up when the anchor leaves its window.
 */
public class LayoutHost {
    public final ListMenuPopup popupWindow;
    public final View anchorView;
    public View shownAnchorView;
    public ViewTreeObserver treeObserver;
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new PopupLayoutListener(this);
    public final View.OnAttachStateChangeListener attachListener = new DetachCleanupListener(this);

    public LayoutHost(Context context, View anchorView) {
        this.popupWindow = new ListMenuPopup(context);
        this.anchorView = anchorView;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        shownAnchorView = anchorView;
        popupWindow.anchorView = anchorView;
        // The listener is added once; an observer left from an earlier show still holds it.
        boolean addListener = treeObserver == null;
        treeObserver = anchorView.getViewTreeObserver();
        if (addListener) {
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        }
        anchorView.addOnAttachStateChangeListener(attachListener);
        popupWindow.show();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
        if (treeObserver != null) {
            if (!treeObserver.isAlive()) {
                treeObserver = shownAnchorView.getViewTreeObserver();
            }
            treeObserver.removeGlobalOnLayoutListener(layoutListener);
            treeObserver = null;
        }
        if (shownAnchorView != null) {
            shownAnchorView.removeOnAttachStateChangeListener(attachListener);
        }
    }
}
