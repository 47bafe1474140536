/*
 * Removes the owner's global layout listener when the watched view leaves its window, then
 * unregisters itself so the cleanup runs only once.
 */
package com.syvanex.view;

import android.view.View;
import android.view.ViewTreeObserver;

public class DetachCleanupListener implements View.OnAttachStateChangeListener {

    public final LayoutHost owner;

    public DetachCleanupListener(LayoutHost owner) {
        this.owner = owner;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (owner.treeObserver != null) {
            // A ViewTreeObserver that is no longer alive throws IllegalStateException on use, so a
            // fresh one is taken from the view first.
            if (!owner.treeObserver.isAlive()) {
                owner.treeObserver = v.getViewTreeObserver();
            }
            owner.treeObserver.removeGlobalOnLayoutListener(owner.layoutListener);
        }
        v.removeOnAttachStateChangeListener(this);
    }
}
