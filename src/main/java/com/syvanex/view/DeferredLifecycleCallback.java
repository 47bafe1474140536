/*
 * Callback fired when the deferred lifecycle delegate is ready. It stores the delegate in
 * helper.a, then replays every queued DeferredLifecycleHelper.a entry (such as
 * LifecycleInflateCallback) with it, in queue order.
 */
package com.syvanex.view;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.Iterator;

public final class DeferredLifecycleCallback implements OnDelegateCreatedListener {

    public final DeferredLifecycleHelper helper;

    @Override
    public final void onDelegateCreated(LifecycleDelegate lifecycleDelegate) {
        // This is set before the loop because entries like LifecycleInflateCallback read helper.a
        // rather than their argument.
        helper.a = lifecycleDelegate;
        Iterator iterator = helper.c.iterator();

        while (iterator.hasNext()) {
            DeferredLifecycleHelper.a next = (DeferredLifecycleHelper.a) iterator.next();
            next.a(helper.a);
        }

        // Clearing after the loop makes each queued entry run only once.
        helper.c.clear();
        helper.b = null;
    }

    public DeferredLifecycleCallback(DeferredLifecycleHelper helper) {
        this.helper = helper;
    }
}
