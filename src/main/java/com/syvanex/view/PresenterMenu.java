package com.syvanex.view;

/**
 * A MenuModel as the presenters see it.
 */
public class PresenterMenu extends MenuModel {
}
