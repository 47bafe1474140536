/*
 * Committing a transaction and popping the back stack only append Runnables to pendingActions;
 * added and backStack change only when execPendingActions drains that queue in order. Lookups,
 * getFragments and dump read the applied lists, so a fragment committed but not yet executed is
 * not found by tag or who. Each fragment gets its "fragment:N" name when its action runs, not when
 * it is committed.
 */
package com.syvanex.view;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the added fragments, the queue of committed actions and the back stack. Actions run only
 * when execPendingActions is called.
 */
public class FragmentManagerImpl extends FragmentManagerBase {
    /**
     * Kept in the order the actions ran; several entries may share a tag.
     */
    public final ArrayList<Transition> added = new ArrayList<>();
    public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    public final ArrayList<FragmentTransaction> backStack = new ArrayList<>();
    /**
     * Next back stack id, counted from 0 and taken at commit time.
     */
    public int nextIndex;
    public int nextWho;
    public boolean stateSaved;
    public boolean destroyed;

    public int enqueue(final FragmentTransaction transaction) {
        // The id is taken here rather than in the action so commit can return it at once; a
        // transaction not put on the back stack keeps index -1.
        if (transaction.addToBackStack) {
            transaction.index = nextIndex++;
        }
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                for (Transition fragment : transaction.added) {
                    // A fragment that already has a who, for instance one added again after a pop,
                    // keeps its old name.
                    if (fragment.who == null) {
                        fragment.who = "fragment:" + nextWho++;
                    }
                    added.add(fragment);
                }
                if (transaction.addToBackStack) {
                    backStack.add(transaction);
                }
            }
        });
        return transaction.index;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.print(prefix);
        writer.println("Added Fragments: " + added.size());
        for (Transition fragment : added) {
            writer.print(prefix);
            writer.println("  " + fragment.who + " tag=" + fragment.tag);
        }
        writer.print(prefix);
        writer.println("Back Stack: " + backStack.size() + " Pending Actions: " + pendingActions.size());
    }

    @Override
    public Transition findFragmentByTag(String tag) {
        // Searching from the end returns the most recently added fragment when two share a tag; a
        // null tag matches nothing.
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        return null;
    }

    public Transition findFragmentByWho(String who) {
        for (Transition fragment : added) {
            if (who != null && who.equals(fragment.who)) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public List<Transition> getFragments() {
        // A copy, so the caller can change it without touching added.
        return new ArrayList<>(added);
    }

    @Override
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * Queues popping every back stack entry above the id, and the entry itself when flags has bit 1.
     */
    @Override
    public void popBackStack(final int id, final int flags) {
        // A negative id is rejected immediately, at the call, not later when the action runs.
        if (id < 0) {
            throw new IllegalArgumentException("Bad id: " + id);
        }
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                while (!backStack.isEmpty()) {
                    FragmentTransaction top = backStack.get(backStack.size() - 1);
                    // With back stack ids 0, 1 and 2, popBackStack(1, 0) removes 2 and stops at 1,
                    // while flags 1 removes 2 and 1 and stops at 0; an id above every entry pops
                    // nothing.
                    if (top.index < id || (top.index == id && (flags & 1) == 0)) {
                        break;
                    }
                    backStack.remove(backStack.size() - 1);
                    // removeAll drops every entry in added equal to one of the popped
                    // transaction's fragments.
                    added.removeAll(top.added);
                }
            }
        });
    }

    @Override
    public boolean isStateSaved() {
        return stateSaved;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean hasPendingActions() {
        return !pendingActions.isEmpty();
    }

    /**
     * Runs the queued actions in order, including any queued while they run.
     */
    public void execPendingActions() {
        while (!pendingActions.isEmpty()) {
            // Removing the head before running it means an action queued during run is appended
            // and still runs in this same call, and each action runs at most once.
            pendingActions.remove(0).run();
        }
    }
}
