package com.syvanex.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A cascade of showing menus, root first and deepest last. Each menu it shows reports to it: a closed
 * menu is taken off with every deeper one, and an opened submenu is shown on top.
 */
public class MenuBuilder implements MenuModel.Callback {
    public final Handler subMenuHoverHandler = new Handler(Looper.getMainLooper());
    public final List<MenuEntry> showingMenus = new ArrayList<>();
    public final MenuItemHoverListener hoverListener = new MenuItemHoverListener(this);
    /**
     * Set while a menu is closed on behalf of a hover, so it goes without its exit animation.
     */
    public boolean closeImmediately;

    public void show(MenuModel menu) {
        menu.callback = this;
        showingMenus.add(new MenuEntry(menu));
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem item) {
        return false;
    }

    @Override
    public void onOpenSubMenu(MenuModel menu, MenuItem item) {
        show(new MenuModel());
    }

    @Override
    public void onMenuClosed(MenuModel menu, boolean allMenusAreClosing) {
        int index = 0;
        while (index < showingMenus.size() && showingMenus.get(index).menu != menu) {
            index++;
        }
        if (index == showingMenus.size()) {
            return;
        }
        while (showingMenus.size() > index) {
            showingMenus.remove(showingMenus.size() - 1);
        }
        if (allMenusAreClosing && !showingMenus.isEmpty()) {
            showingMenus.get(0).menu.close(true);
        }
    }

    public static class MenuEntry {
        public final MenuModel menu;

        public MenuEntry(MenuModel menu) {
            this.menu = menu;
        }
    }
}
