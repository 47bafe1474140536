package com.syvanex.view;

/**
 * Builds the views of a menu and reports to its callback.
 */
public interface MenuPresenter {
    void setCallback(MenuPresenterCallback callback);

    boolean expandItemActionView(MenuBuilder2 menu, MenuItemImpl item);

    boolean collapseItemActionView(MenuBuilder2 menu, MenuItemImpl item);

    interface MenuPresenterCallback {
    }
}
