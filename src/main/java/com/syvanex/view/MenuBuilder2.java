package com.syvanex.view;

/**
 * A MenuModel as the presenters see it.
 */
public class MenuBuilder2 extends MenuModel {
}
