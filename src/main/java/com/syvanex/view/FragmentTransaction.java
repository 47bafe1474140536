package com.syvanex.view;

import java.util.ArrayList;

/**
 * Fragments to add, committed as one action of the manager; on the back stack it can be popped again.
 */
public class FragmentTransaction {
    public final FragmentManagerImpl manager;
    public final ArrayList<Transition> added = new ArrayList<>();
    public boolean addToBackStack;
    public int index = -1;

    public FragmentTransaction(FragmentManagerImpl manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Transition fragment, String tag) {
        fragment.tag = tag;
        added.add(fragment);
        return this;
    }

    public FragmentTransaction addToBackStack() {
        addToBackStack = true;
        return this;
    }

    /**
     * Queues the transaction; returns its back stack id, or -1 when it is not put on the back stack.
     */
    public int commit() {
        return manager.enqueue(this);
    }
}
