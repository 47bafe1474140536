/*
 * A queued deferred-lifecycle action that forwards an inflate call, with the activity and two
 * bundles captured when it was created. DeferredLifecycleCallback replays it once the delegate
 * exists.
 */
package com.syvanex.view;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;

public final class LifecycleInflateCallback implements DeferredLifecycleHelper.a {

    public final DeferredLifecycleHelper helper;
    public final Activity activity;
    public final Bundle savedState;
    public final Bundle extras;

    @Override
    public final void a(LifecycleDelegate lifecycleDelegate) {
        // This calls helper.a instead of the argument. DeferredLifecycleCallback sets helper.a
        // before replaying, and passes that same object, so both refer to one delegate.
        helper.a.onInflate(activity, savedState, extras);
    }

    public LifecycleInflateCallback(DeferredLifecycleHelper helper, Activity activity, Bundle savedState, Bundle extras) {
        this.helper = helper;
        this.activity = activity;
        this.savedState = savedState;
        this.extras = extras;
    }

    @Override
    public final int getState() {
        return 0;
    }
}
