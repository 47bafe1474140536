/*
 * Delays opening submenus on hover for a MenuBuilder. Entering an item schedules a
 * MenuItemHoverRunnable 200 ms later, using the hovered menu as the token. Exiting cancels that
 * menu's pending runnable, so only a hover that lasts opens anything.
 */
package com.syvanex.view;

import android.os.SystemClock;
import android.view.MenuItem;

public class MenuItemHoverListener implements MenuItemHoverCallback {

    public final MenuBuilder presenter;

    public MenuItemHoverListener(MenuBuilder presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItem item) {
        // The null token drops every pending callback and message on this handler, so only the
        // newest hover's timer can survive.
        this.presenter.subMenuHoverHandler.removeCallbacksAndMessages(null);
        int count = this.presenter.showingMenus.size();

        int index;
        // Linear search for the showing entry whose menu is the hovered one. If none matches,
        // index ends equal to count.
        for (index = 0; index < count; ++index) {
            if (menu == this.presenter.showingMenus.get(index).menu) {
                break;
            }
        }
        if (index == count) {
            index = -1;
        }

        // Hovers over a menu that is not showing do nothing.
        if (index != -1) {
            // The entry after the hovered one is the menu shown on top of it. For example, a hover
            // in entry 0 of 2 yields entry 1, and a hover in the last entry yields null.
            ++index;
            MenuBuilder.MenuEntry next;
            if (index < this.presenter.showingMenus.size()) {
                next = this.presenter.showingMenus.get(index);
            } else {
                next = null;
            }

            MenuItemHoverRunnable runnable = new MenuItemHoverRunnable(this, next, item, menu);
            long uptime = SystemClock.uptimeMillis() + 200L;
            // Using menu as the token lets onItemHoverExit cancel just this menu's runnable.
            this.presenter.subMenuHoverHandler.postAtTime(runnable, menu, uptime);
        }
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem item) {
        this.presenter.subMenuHoverHandler.removeCallbacksAndMessages(menu);
    }
}
