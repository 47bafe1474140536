package com.syvanex.view;

/**
 * Something whose bounds are set through a BoundsCallback.
 */
public interface BoundsSource {
}
