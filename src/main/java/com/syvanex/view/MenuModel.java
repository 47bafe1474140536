package com.syvanex.view;

import android.view.MenuItem;

/**
 * A menu as its popups see it: item actions and closing are reported to the callback.
 */
public class MenuModel {
    public Callback callback;

    /**
     * Performs an enabled item. An item with a submenu opens it, and this menu closes unless flag 4 is
     * set; any other item is handed to the callback, then every menu closes.
     */
    public boolean performItemAction(MenuItem item, int flags) {
        if (item == null || !item.isEnabled()) {
            return false;
        }
        if (item.hasSubMenu()) {
            if ((flags & 4) == 0) {
                close(false);
            }
            if (callback != null) {
                callback.onOpenSubMenu(this, item);
            }
            return true;
        }
        boolean handled = callback != null && callback.onMenuItemSelected(this, item);
        close(true);
        return handled;
    }

    public void close(boolean allMenusAreClosing) {
        if (callback != null) {
            callback.onMenuClosed(this, allMenusAreClosing);
        }
    }

    public interface Callback {
        boolean onMenuItemSelected(MenuModel menu, MenuItem item);

        void onOpenSubMenu(MenuModel menu, MenuItem item);

        void onMenuClosed(MenuModel menu, boolean allMenusAreClosing);
    }
}
