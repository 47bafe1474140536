// Stand-in for Google Play services' com.google.android.gms.dynamic.DeferredLifecycleHelper: it
// hands lifecycle calls to the delegate (a) once created, and until then queues them (c), keeps
// the saved state (b) and asks for the delegate.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;

import com.syvanex.view.DeferredLifecycleCallback;
import com.syvanex.view.LifecycleInflateCallback;

import java.util.LinkedList;

public abstract class DeferredLifecycleHelper<T extends LifecycleDelegate> {
    public T a;
    public Bundle b;
    public final LinkedList<a> c = new LinkedList<>();

    /** A lifecycle call waiting for the delegate. */
    public interface a {
        void a(LifecycleDelegate delegate);

        int getState();
    }

    protected abstract void createDelegate(OnDelegateCreatedListener<T> listener);

    @SuppressWarnings("unchecked")
    public void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState) {
        if (a != null) {
            a.onInflate(activity, attrs, savedInstanceState);
            return;
        }
        c.add(new LifecycleInflateCallback(this, activity, attrs, savedInstanceState));
        if (savedInstanceState != null) {
            if (b == null) {
                b = new Bundle(savedInstanceState);
            } else {
                b.putAll(savedInstanceState);
            }
        }
        createDelegate(new DeferredLifecycleCallback(this));
    }
}
