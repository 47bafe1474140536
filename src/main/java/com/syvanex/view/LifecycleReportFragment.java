/*
 * Gives activity lifecycle events to the activity's own lifecycle by adding a headless fragment.
 * Each fragment callback first calls super, then sends the matching Lifecycle.Event to the host
 * activity.
 */
package com.syvanex.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;

public class LifecycleReportFragment extends Fragment {
    /**
     * The lookup by tag means repeated calls add at most one fragment. executePendingTransactions
     * applies the add at once, so a later call in the same pass finds the fragment.
     */
    public static void injectInto(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(new LifecycleReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * LifecycleOwnerCompat activities are checked first. A plain LifecycleOwner is used only when
     * its lifecycle is a LifecycleRegistry. Any other case drops the event, and so does a detached
     * fragment, because null fails both instanceof tests.
     */
    public final void dispatchEvent(Lifecycle.Event event) {
        Activity activity = this.getActivity();
        if (activity instanceof LifecycleOwnerCompat) {
            ((LifecycleOwnerCompat) activity).getLifecycle().handleLifecycleEvent(event);
        } else if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.dispatchEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dispatchEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.dispatchEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.dispatchEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.dispatchEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.dispatchEvent(Lifecycle.Event.ON_STOP);
    }
}
