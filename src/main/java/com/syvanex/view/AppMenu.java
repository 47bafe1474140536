/*
 * A Menu subtype that adds no members of its own.
 */
package com.syvanex.view;

import android.view.Menu;

public interface AppMenu extends Menu {

}
