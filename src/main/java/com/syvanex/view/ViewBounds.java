/*
 * Immutable holder of a BoundsSource together with a width and a height, used as a BoundsCallback.
 */
package com.syvanex.view;

public final class ViewBounds implements BoundsCallback {

    public final BoundsSource target;
    public final int width;
    public final int height;

    public ViewBounds(BoundsSource target, int width, int height) {

        this.target = target;
        this.width = width;
        this.height = height;
    }
}
