/*
 * Builds an activity that owns a lifecycle registry, records every event its observer receives,
 * and injects the report fragment twice in onCreate. The test then drives the activity through
 * create, start, resume, pause, stop and destroy. It checks that each event arrives exactly once
 * and that the registry ends in the matching state.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleReportFragmentTest {

    public static class OwnerActivity extends Activity implements LifecycleOwnerCompat {
        final LifecycleRegistry registry = new LifecycleRegistry(this);
        /**
         * Collects, in order, what the registry's observer gets, so the test can compare whole
         * sequences at once.
         */
        final List<Lifecycle.Event> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            registry.addObserver(new GenericLifecycleObserver() {
                @Override
                public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                    events.add(event);
                }
            });
            LifecycleReportFragment.injectInto(this);
            // The repeated injectInto is what the test exercises: if it added a second reporting
            // fragment, every event would be recorded twice and the lists below would not match.
            LifecycleReportFragment.injectInto(this);
        }

        @Override
        public LifecycleRegistry getLifecycle() {
            return registry;
        }
    }

    @Test
    public void injectedTwiceItReportsEachEventOnce() {
        ActivityController<OwnerActivity> controller = Robolectric.buildActivity(OwnerActivity.class).setup();
        OwnerActivity activity = controller.get();
        assertEquals(Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME), activity.events);
        assertEquals(Lifecycle.State.RESUMED, activity.registry.getCurrentState());

        controller.pause().stop().destroy();
        // subList(3, ...) skips the three start-up events already checked above.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY),
                activity.events.subList(3, activity.events.size()));
        assertEquals(Lifecycle.State.DESTROYED, activity.registry.getCurrentState());
    }
}
