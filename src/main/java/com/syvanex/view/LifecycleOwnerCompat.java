package com.syvanex.view;

import android.arch.lifecycle.LifecycleOwner;

/**
 * A LifecycleOwner whose lifecycle is a LifecycleRegistry, so events can be fed to it.
 */
public interface LifecycleOwnerCompat extends LifecycleOwner {
    @Override
    LifecycleRegistry getLifecycle();
}
