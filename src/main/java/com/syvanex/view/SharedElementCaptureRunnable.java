/*
 * When run, captures shared elements for a transition, reports them, and for a non-null enter
 * transition retargets it and looks up an epicenter view. Every input is fixed at construction.
 * Captured views are appended to the caller-supplied sharedViews list, and epicenter is handed to
 * the host's getBoundsOnScreen together with the mapped view.
 */
package com.syvanex.view;

import android.graphics.Rect;
import android.util.ArrayMap;
import android.view.View;

import java.util.ArrayList;

public final class SharedElementCaptureRunnable implements Runnable {
    public final TransitionHost transitionHost;
    public final ArrayMap<String, View> sharedNames;
    public final Object enterTransition;
    public final TransitionUtils.ViewNameMap viewNameMap;
    /**
     * Shared with the caller: run appends captured views to this list, so it must be mutable.
     */
    public final ArrayList sharedViews;
    public final View sharedView;
    public final Transition fromTransition;
    public final Transition toTransition;
    public final boolean isPop;
    public final ArrayList transitionViews;
    public final Object exitTransition;
    public final Rect epicenter;

    public SharedElementCaptureRunnable(TransitionHost transitionHost, ArrayMap<String, View> names, Object enterTransition, TransitionUtils.ViewNameMap viewNameMap, ArrayList sharedViews, View sharedView, Transition fromTransition, Transition toTransition, boolean isPop, ArrayList transitionViews, Object exitTransition, Rect epicenter) {
        this.transitionHost = transitionHost;
        this.sharedNames = names;
        this.enterTransition = enterTransition;
        this.viewNameMap = viewNameMap;
        this.sharedViews = sharedViews;
        this.sharedView = sharedView;
        this.fromTransition = fromTransition;
        this.toTransition = toTransition;
        this.isPop = isPop;
        this.transitionViews = transitionViews;
        this.exitTransition = exitTransition;
        this.epicenter = epicenter;
    }

    @Override
    public void run() {
        // A null map skips the list update below but is still passed on to notifySharedElements.
        ArrayMap<String, View> shared = TransitionUtils.captureSharedElements(this.transitionHost, this.sharedNames, this.enterTransition, this.viewNameMap);
        if (shared != null) {
            this.sharedViews.addAll(shared.values());
            // sharedView is appended after the captured views, once per run.
            this.sharedViews.add(this.sharedView);
        }

        TransitionUtils.notifySharedElements(this.fromTransition, this.toTransition, this.isPop, shared, false);
        // Without an enter transition there is nothing to retarget, so the swap and epicenter
        // steps are skipped.
        if (this.enterTransition != null) {
            this.transitionHost.swapTargets(this.enterTransition, this.transitionViews, this.sharedViews);
            View mapped = TransitionUtils.findEpicenterView(shared, this.viewNameMap, this.exitTransition, this.isPop);
            // When no epicenter view is found, epicenter is not passed to the host at all.
            if (mapped != null) {
                this.transitionHost.getBoundsOnScreen(mapped, this.epicenter);
            }
        }
    }
}
