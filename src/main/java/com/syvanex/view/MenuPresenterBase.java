/*
 * Shared base for menu presenters. It keeps the context, an inflater built from that context, the
 * item layout resource and the callback. By default it declines to expand or collapse item action
 * views.
 */
package com.syvanex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class MenuPresenterBase implements MenuPresenter {
    public MenuPresenter.MenuPresenterCallback callback;
    public PresenterMenu menu;
    public Context appContext;
    public Context context;
    public LayoutInflater inflater;
    public int itemLayoutRes;
    public MenuView menuView;

    /**
     * menuLayoutRes is not stored, and appContext, menu and menuView are not set in this
     * constructor.
     */
    public MenuPresenterBase(Context context, int menuLayoutRes, int itemLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutRes = itemLayoutRes;
    }

    public abstract View getItemView(MenuItemImpl item, View convertView, ViewGroup parent);

    @Override
    public void setCallback(MenuPresenter.MenuPresenterCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean expandItemActionView(PresenterMenu menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(PresenterMenu menu, MenuItemImpl item) {
        return false;
    }
}
