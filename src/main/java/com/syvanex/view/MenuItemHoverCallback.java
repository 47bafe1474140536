package com.syvanex.view;

import android.view.MenuItem;

/**
 * Told when the pointer enters or leaves an item of a showing menu.
 */
public interface MenuItemHoverCallback {
    void onItemHoverEnter(MenuModel menu, MenuItem item);

    void onItemHoverExit(MenuModel menu, MenuItem item);
}
