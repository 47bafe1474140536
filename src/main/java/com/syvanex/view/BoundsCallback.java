package com.syvanex.view;

/**
 * Something that carries the bounds a source should be drawn at.
 */
public interface BoundsCallback {
}
