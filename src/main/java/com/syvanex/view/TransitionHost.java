package com.syvanex.view;

import android.graphics.Rect;
import android.transition.TransitionSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the targets of platform transitions (passed as Object) for the fragment transitions.
 */
public class TransitionHost {

    public void removeTarget(Object transition, View view) {
        if (transition != null) {
            ((android.transition.Transition) transition).removeTarget(view);
        }
    }

    /**
     * A transition (or member of a set) that targets exactly oldTargets is moved to newTargets.
     */
    public void replaceTargets(Object transition, ArrayList oldTargets, ArrayList<View> newTargets) {
        if (transition instanceof TransitionSet) {
            TransitionSet set = (TransitionSet) transition;
            for (int i = 0; i < set.getTransitionCount(); i++) {
                replaceTargets(set.getTransitionAt(i), oldTargets, newTargets);
            }
            return;
        }
        List<View> targets = ((android.transition.Transition) transition).getTargets();
        if (targets.size() == oldTargets.size() && targets.containsAll(oldTargets)) {
            swapTargets(transition, oldTargets, newTargets);
        }
    }

    /**
     * The transition stops targeting the views of from and targets those of to.
     */
    public void swapTargets(Object transition, ArrayList from, ArrayList to) {
        android.transition.Transition t = (android.transition.Transition) transition;
        for (Object view : from) {
            t.removeTarget((View) view);
        }
        for (Object view : to) {
            t.addTarget((View) view);
        }
    }

    public void getBoundsOnScreen(View view, Rect bounds) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        bounds.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
