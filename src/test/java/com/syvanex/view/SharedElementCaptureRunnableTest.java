/*
 * Exercises the shared-element transition steps on a laid-out view tree: first choosing the
 * entering views that become a Fade's targets, then capturing the named shared views, telling the
 * incoming callback and measuring the epicenter, and finally the pop step, whose measured bounds
 * must match that epicenter. The three runnables share the same Transition objects, host,
 * placeholder view and lists.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.graphics.Rect;
import android.os.Looper;
import android.transition.Fade;
import android.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedElementCaptureRunnableTest {

    /**
     * Records only onSharedElementEnd calls, as the names list plus the element count, so
     * assertions compare plain strings.
     */
    static class Recorder extends SharedElementCallback {
        final List<String> told = new ArrayList<>();

        @Override
        public void onSharedElementEnd(List<String> names, List<View> elements, List<View> snapshots) {
            told.add("end " + names + " " + elements.size());
        }
    }

    @Test
    public void sharedElementsAreCapturedTheCallbackToldAndTheEpicenterMeasured() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View hero = new View(activity);
        hero.setTransitionName("hero");
        View other = new View(activity);
        // Hero is 40 by 30 at offset (10, 20) in root, which fixes the epicenter asserted below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 30);
        params.leftMargin = 10;
        params.topMargin = 20;
        root.addView(hero, params);
        root.addView(other, 50, 50);
        activity.setContentView(root);
        // Lets the main looper run layout so views have positions before anything is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Transition in = new Transition();
        in.view = root;
        Recorder inCallback = new Recorder();
        in.enterTransitionCallback = inCallback;
        Transition out = new Transition();
        Recorder outCallback = new Recorder();
        out.enterTransitionCallback = outCallback;
        TransitionHost host = new TransitionHost();
        View placeholder = new View(activity);

        // Entering views: all but the shared element, plus the placeholder, become targets.
        Fade enter = new Fade();
        ArrayList<View> entering = new ArrayList<>();
        ArrayList<View> shared = new ArrayList<>(Arrays.asList(hero));
        new TransitionRunnable(enter, host, placeholder, in, shared, entering, null, null).run();
        assertEquals(Arrays.asList(other, placeholder), entering);
        assertEquals(entering, enter.getTargets());

        ArrayMap<String, View> names = new ArrayMap<>();
        // The name maps to null, yet hero ends up in the shared list, so the runnable finds the
        // named view in the tree itself.
        names.put("hero", null);
        TransitionUtils.ViewNameMap map = new TransitionUtils.ViewNameMap();
        map.lastIn = in;
        map.epicenterName = "hero";
        ArrayList<View> sharedViews = new ArrayList<>();
        Rect epicenter = new Rect();
        // False here and true in the pop step below; with false it is the incoming fragment's
        // callback that is told.
        new SharedElementCaptureRunnable(host, names, enter, map, sharedViews, placeholder, in, out, false,
                entering, new Fade(), epicenter).run();

        // After capture the shared list holds hero then the placeholder, and this list replaces
        // the Fade's earlier targets.
        assertEquals(Arrays.asList(hero, placeholder), sharedViews);
        assertEquals(Arrays.asList("end [hero] 1"), inCallback.told);
        assertEquals(sharedViews, enter.getTargets());
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        // With root at (rx, ry), hero's margins (10, 20) and size 40 by 30 give left rx+10, top
        // ry+20, right rx+50, bottom ry+50.
        assertEquals(new Rect(rootAt[0] + 10, rootAt[1] + 20, rootAt[0] + 50, rootAt[1] + 50), epicenter);

        // When popping, the outgoing fragment's callback is told.
        Rect bounds = new Rect();
        new LayoutTransitionRunnable(in, out, true, new ArrayMap<>(), hero, host, bounds).run();
        // The pop step gets an empty name map, so the outgoing callback hears no names and zero
        // elements.
        assertEquals(Arrays.asList("end [] 0"), outCallback.told);
        // Bounds measured from hero equal the epicenter found in the capture step.
        assertEquals(epicenter, bounds);
    }
}
