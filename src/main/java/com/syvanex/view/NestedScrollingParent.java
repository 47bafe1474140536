package com.syvanex.view;

/**
 * A view parent that takes part in the nested scrolling of its descendants.
 */
public interface NestedScrollingParent {
}
