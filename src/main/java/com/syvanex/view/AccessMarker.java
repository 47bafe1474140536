package com.syvanex.view;

/**
 * Parameter type of the synthetic access constructors; callers pass null.
 */
public final class AccessMarker {
}
