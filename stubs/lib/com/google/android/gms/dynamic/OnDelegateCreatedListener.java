// Stand-in for Google Play services' com.google.android.gms.dynamic.OnDelegateCreatedListener.
package com.google.android.gms.dynamic;

public interface OnDelegateCreatedListener<T extends LifecycleDelegate> {
    void onDelegateCreated(T delegate);
}
