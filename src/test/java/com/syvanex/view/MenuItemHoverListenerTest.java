/*
 * Drives the cascading menu's hover listener with a root menu, a child menu shown above it, and an
 * item that has a submenu. Entering and then leaving the item before the delay leaves the stack
 * unchanged. Staying 200 ms makes the builder close the child without animation, keep the root,
 * and show the item's submenu in second place.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuItemHoverListenerTest {

    @Test
    public void hoverClosesTheDeeperMenuAndOpensTheSubmenuAfter200msAndExitCancels() {
        final MenuBuilder cascade = new MenuBuilder();
        // A one-element array lets the anonymous subclass record whether the builder's
        // closeImmediately flag was set at the moment close runs.
        final boolean[] closedImmediately = new boolean[1];
        MenuModel root = new MenuModel();
        MenuModel child = new MenuModel() {
            @Override
            public void close(boolean allMenusAreClosing) {
                closedImmediately[0] = cascade.closeImmediately;
                super.close(allMenusAreClosing);
            }
        };
        cascade.show(root);
        cascade.show(child);
        RoboMenuItem item = new RoboMenuItem();
        item.setSubMenu(new RoboSubMenu());

        // Leaving the item before 200 ms cancels the action.
        cascade.hoverListener.onItemHoverEnter(root, item);
        cascade.hoverListener.onItemHoverExit(root, item);
        // Idling 300 ms is well past the 200 ms delay, so any action the exit failed to cancel
        // would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(child, cascade.showingMenus.get(1).menu);

        cascade.hoverListener.onItemHoverEnter(root, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertSame(child, cascade.showingMenus.get(1).menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        // child was closed without animation; root stayed open (flag 4) and its submenu is shown on top.
        assertTrue(closedImmediately[0]);
        // closeImmediately is expected to be reset once the close is done.
        assertFalse(cascade.closeImmediately);
        assertEquals(2, cascade.showingMenus.size());
        assertSame(root, cascade.showingMenus.get(0).menu);
        assertNotSame(child, cascade.showingMenus.get(1).menu);
    }
}
