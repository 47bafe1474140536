/*
 * Each event sets state before any observer hears of it, so an observer calling getCurrentState
 * sees the new state. ON_STOP and ON_PAUSE step back down to CREATED and STARTED. addObserver
 * casts, so a plain LifecycleObserver fails with ClassCastException, and ON_ANY reaches the
 * default branch and throws.
 */
package com.syvanex.view;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;

import java.util.ArrayList;

/**
 * A Lifecycle driven by the events handed to it: each event sets the state it leads to and is passed
 * to the observers, which must be GenericLifecycleObservers.
 */
public class LifecycleRegistry extends Lifecycle {
    public final LifecycleOwner owner;
    public final ArrayList<GenericLifecycleObserver> observers = new ArrayList<>();
    public State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                state = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                state = State.STARTED;
                break;
            case ON_RESUME:
                state = State.RESUMED;
                break;
            case ON_DESTROY:
                state = State.DESTROYED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected event value " + event);
        }
        // Iterating a copy lets an observer add or remove observers from its callback without a
        // ConcurrentModificationException; one added during the loop is not told of this event.
        for (GenericLifecycleObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(owner, event);
        }
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        observers.add((GenericLifecycleObserver) observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }
}
