/*
 * The delayed action scheduled by MenuItemHoverListener. It first closes the menu shown after the
 * hovered one, if any, and then opens the hovered item's submenu.
 */
package com.syvanex.view;

import android.view.MenuItem;

public class MenuItemHoverRunnable implements Runnable {

    public final MenuItemHoverListener owner;
    public final MenuBuilder.MenuEntry next;
    public final MenuItem item;
    public final MenuModel menu;

    public MenuItemHoverRunnable(MenuItemHoverListener owner, MenuBuilder.MenuEntry next, MenuItem item, MenuModel menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (this.next != null) {
            // The flag is true only while close(false) runs, and it is reset right after.
            this.owner.presenter.closeImmediately = true;
            this.next.menu.close(false);
            this.owner.presenter.closeImmediately = false;
        }
        // Disabled items, and items without a submenu, only get the close step above.
        if (this.item.isEnabled() && this.item.hasSubMenu()) {
            this.menu.performItemAction(this.item, 4);
        }
    }
}
