package com.syvanex.view;

import android.view.MenuItem;

/**
 * A menu item as the presenters see it.
 */
public abstract class MenuItemImpl implements MenuItem {
}
