package com.syvanex.view;

import android.app.SharedElementCallback;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The steps of a fragment transition that work on the fragments' views.
 */
public final class TransitionUtils {

    /**
     * The views of the fragment that enter or exit (its visible leaves and transition groups), less
     * the shared elements. When there are any, the placeholder view is added and all become targets.
     */
    public static Collection<View> configureEnteringExitingViews(TransitionHost host, Object transition, Transition fragment, ArrayList sharedElements, View placeholder) {
        ArrayList<View> views = new ArrayList<>();
        if (fragment.view != null) {
            captureTransitioningViews(views, fragment.view);
        }
        if (sharedElements != null) {
            views.removeAll(sharedElements);
        }
        if (!views.isEmpty()) {
            views.add(placeholder);
            host.swapTargets(transition, new ArrayList<View>(), views);
        }
        return views;
    }

    static void captureTransitioningViews(ArrayList<View> views, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup && !((ViewGroup) view).isTransitionGroup()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                captureTransitioningViews(views, group.getChildAt(i));
            }
        } else {
            views.add(view);
        }
    }

    /**
     * The views of the entering fragment whose transition names are among the names; null when there
     * are no names or no transition.
     */
    public static ArrayMap<String, View> captureSharedElements(TransitionHost host, ArrayMap<String, View> names, Object transition, ViewNameMap map) {
        if (names.isEmpty() || transition == null || map.lastIn == null || map.lastIn.view == null) {
            return null;
        }
        ArrayMap<String, View> found = new ArrayMap<>();
        findNamedViews(found, map.lastIn.view);
        found.retainAll(names.keySet());
        return found;
    }

    static void findNamedViews(ArrayMap<String, View> found, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getTransitionName() != null) {
            found.put(view.getTransitionName(), view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findNamedViews(found, group.getChildAt(i));
            }
        }
    }

    /**
     * Tells the shared element callback of the entering fragment (the outgoing one when popping) that
     * the shared elements start or end.
     */
    public static void notifySharedElements(Transition in, Transition out, boolean isPop, ArrayMap<String, View> shared, boolean isStart) {
        SharedElementCallback callback = isPop ? out.enterTransitionCallback : in.enterTransitionCallback;
        if (callback == null) {
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        if (shared != null) {
            names.addAll(shared.keySet());
            views.addAll(shared.values());
        }
        if (isStart) {
            callback.onSharedElementStart(names, views, null);
        } else {
            callback.onSharedElementEnd(names, views, null);
        }
    }

    /**
     * The shared element the transition spreads from: the one named by the map (its pop name when
     * popping).
     */
    public static View findEpicenterView(ArrayMap<String, View> shared, ViewNameMap map, Object transition, boolean isPop) {
        if (shared == null || transition == null) {
            return null;
        }
        return shared.get(isPop ? map.popEpicenterName : map.epicenterName);
    }

    /**
     * The fragments and names of one container's transition.
     */
    public static class ViewNameMap {
        public Transition lastIn;
        public String epicenterName;
        public String popEpicenterName;
    }
}
