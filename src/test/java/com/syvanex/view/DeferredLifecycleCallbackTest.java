/*
 * Checks that DeferredLifecycleHelper holds onInflate calls made before any delegate exists and
 * replays them, in order and with their own arguments, when the listener handed to createDelegate
 * receives one. After the replay c is empty and b is null, and a later call reaches the delegate
 * directly.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeferredLifecycleCallbackTest {

    @Test
    public void queuedInflateCallbacksReplayOnTheDelegateOnceThenTheQueueIsEmpty() {
        List<OnDelegateCreatedListener<LifecycleDelegate>> asked = new ArrayList<>();
        // createDelegate only records each listener it is given, so the test decides when a
        // delegate arrives.
        DeferredLifecycleHelper<LifecycleDelegate> helper = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> listener) {
                asked.add(listener);
            }
        };
        List<Object[]> inflated = new ArrayList<>();
        LifecycleDelegate delegate = (activity, attrs, saved) -> inflated.add(new Object[]{activity, attrs, saved});
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Bundle attrs = new Bundle();
        Bundle saved = new Bundle();
        saved.putInt("page", 3);

        helper.onInflate(activity, attrs, saved);
        helper.onInflate(activity, attrs, null);
        // b holds the first call's saved bundle, page 3, even after a second call passes null.
        assertEquals(3, helper.b.getInt("page"));
        assertTrue(inflated.isEmpty());

        // Handing the delegate over replays both queued calls, first the one with saved, then the
        // one with null.
        asked.get(0).onDelegateCreated(delegate);
        assertEquals(2, inflated.size());
        assertSame(activity, inflated.get(0)[0]);
        assertSame(attrs, inflated.get(0)[1]);
        assertSame(saved, inflated.get(0)[2]);
        assertNull(inflated.get(1)[2]);
        assertTrue(helper.c.isEmpty());
        assertNull(helper.b);

        helper.onInflate(activity, attrs, saved);
        assertEquals("later calls go straight to the delegate", 3, inflated.size());
        // asked ends with two listeners, counting every createDelegate call across the three
        // inflates.
        assertEquals(2, asked.size());
    }
}
