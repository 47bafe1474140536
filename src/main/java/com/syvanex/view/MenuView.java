package com.syvanex.view;

/**
 * The view a MenuPresenter shows its menu in.
 */
public interface MenuView {
}
