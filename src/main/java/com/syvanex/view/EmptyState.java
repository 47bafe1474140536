package com.syvanex.view;

/**
 * The one state that stands for "no parent state" (AbsSavedState.EMPTY_STATE).
 */
public final class EmptyState extends AbsSavedState {
    public EmptyState() {
        super((EmptyState) null);
    }
}
