package com.syvanex.view;

/**
 * Supertype of the objects that host fragments.
 */
public abstract class FragmentHostBase {
}
