package com.syvanex.view;

/**
 * Implemented by views that can end a nested scroll on request.
 */
public interface NestedScrollStopper {

    /**
     * Stop any current nested scrolling operation for this View.
     */
    void stopNestedScroll();
}
