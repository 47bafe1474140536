/*
 * Checks that a fragment added through the wrapper's fragment manager stays pending after commit,
 * and can be found by tag, from both the manager and the wrapper, only after pending transactions
 * are executed.
 */
package com.syvanex.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostWrapperTest {

    @Test
    public void committedAddIsPendingUntilExecutedThenFoundByTag() {
        HostDelegate activity = Robolectric.buildActivity(HostDelegate.class).setup().get();
        // The anonymous subclass gives onStartActivityResult an empty body, because nothing in
        // this test starts an activity.
        FragmentHostWrapper wrapper = new FragmentHostWrapper(new FragmentHost<Object>(activity) {
            @Override
            public void onStartActivityResult(Transition fragment, Intent intent, int requestCode, Bundle options) {
            }
        });
        FragmentManagerBase manager = wrapper.getFragmentManager();
        Transition fragment = new Transition();

        // commit only queues the add, so the tag lookup right after it is expected to return null.
        manager.beginTransaction().add(fragment, "list").commit();
        assertTrue(wrapper.hasPendingTransactions());
        assertNull(manager.findFragmentByTag("list"));

        wrapper.execPendingTransactions();
        assertFalse(wrapper.hasPendingTransactions());
        assertSame(fragment, manager.findFragmentByTag("list"));
        assertSame(fragment, wrapper.findFragmentByTag("list"));
    }
}
