/*
 * Abstract fragment manager contract. It declares lookup, listing, transactions, back-stack
 * popping, state queries and dumping, plus nested listener and entry types for implementations
 * such as FragmentManagerImpl.
 */
package com.syvanex.view;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public abstract class FragmentManagerBase {

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    public abstract static class BackStackEntry {
    }

    public abstract Transition findFragmentByTag(String tag);

    public abstract List<Transition> getFragments();

    public abstract FragmentTransaction beginTransaction();

    public abstract void popBackStack(int id, int flags);

    public abstract boolean isStateSaved();

    public abstract boolean isDestroyed();

    public interface FragmentStateListener {
    }

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }
}
