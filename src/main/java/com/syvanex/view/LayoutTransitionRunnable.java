/*
 * A runnable that reports shared elements for the transition between two Transition objects. When
 * a view is present, it also asks the host to write that view's on-screen bounds into the given
 * Rect.
 */
package com.syvanex.view;

import android.graphics.Rect;
import android.util.ArrayMap;
import android.view.View;

public final class LayoutTransitionRunnable implements Runnable {
    public final Transition fromFragment;
    public final Transition toFragment;
    public final boolean isPop;
    public final ArrayMap transitionState;
    public final View view;
    public final TransitionHost callback;
    public final Rect bounds;

    public LayoutTransitionRunnable(Transition fromFragment, Transition toFragment, boolean isPop, ArrayMap transitionState, View view, TransitionHost callback, Rect bounds) {
        this.fromFragment = fromFragment;
        this.toFragment = toFragment;
        this.isPop = isPop;
        this.transitionState = transitionState;
        this.view = view;
        this.callback = callback;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        TransitionUtils.notifySharedElements(this.fromFragment, this.toFragment, this.isPop, this.transitionState, false);
        // With no view, the callback is not called and bounds keeps whatever values it already
        // had.
        if (this.view != null) {
            this.callback.getBoundsOnScreen(this.view, this.bounds);
        }
    }
}
