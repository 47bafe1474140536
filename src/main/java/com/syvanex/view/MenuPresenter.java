package com.syvanex.view;

/**
 * Builds the views of a menu and reports to its callback.
 */
public interface MenuPresenter {
    void setCallback(MenuPresenterCallback callback);

    boolean expandItemActionView(PresenterMenu menu, MenuItemImpl item);

    boolean collapseItemActionView(PresenterMenu menu, MenuItemImpl item);

    interface MenuPresenterCallback {
    }
}
