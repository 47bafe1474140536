/*
 * Thin facade over a FragmentHost. Each method forwards to the host's FragmentManagerImpl for
 * lookup, pending-action checks and running pending actions.
 */
package com.syvanex.view;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FragmentHostWrapper {
    public final FragmentHost<?> mHost;

    public FragmentHostWrapper(FragmentHost<?> host) {
        mHost = host;
    }

    public Transition findFragmentByTag(String tag) {
        return mHost.fragmentManager.findFragmentByTag(tag);
    }

    public FragmentManagerBase getFragmentManager() {
        return mHost.fragmentManager;
    }

    public boolean hasPendingTransactions() {
        return mHost.fragmentManager.hasPendingActions();
    }

    // Runs the queued actions now. Pair it with hasPendingTransactions to run them only when there
    // are some.
    public void execPendingTransactions() {
        mHost.fragmentManager.execPendingActions();
    }
}
