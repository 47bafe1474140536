/*
 * Nested-scrolling parent callbacks that carry an extra type argument telling scroll types apart,
 * in addition to the NestedScrollingParent contract.
 */
package com.syvanex.view;

import android.view.View;

public interface TypedNestedScrollingParent extends NestedScrollingParent {
    void onStopNestedScroll(View target, int type);

    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    /**
     * The consumed array is passed in so the parent can report back how much of dx and dy it used.
     */
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    boolean onStartNestedScroll(View child, View target, int axes, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);
}
