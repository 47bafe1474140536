/*
 * Tracks the nested-scrolling parent of a view separately for two scroll types, so a touch scroll
 * and a non-touch scroll can each hold their own parent.
 */
package com.syvanex.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollHelper {

    public boolean nestedScrollingEnabled;
    public ViewParent touchParent;
    public ViewParent nonTouchParent;
    public final View view;
    public int[] nestedScrollOffsets;

    public NestedScrollHelper(View view) {
        this.view = view;
    }

    // Type 0 is a touch scroll, type 1 a non-touch scroll.
    public final ViewParent getParent(int type) {

        // Any type other than 0 or 1 has no parent slot, so it gives null.
        switch (type) {

            case 0:
                return touchParent;
            case 1:
                return nonTouchParent;
            default:
                return null;
        }
    }

    public final void setParent(int type, ViewParent parent) {

        // Types other than 0 or 1 are ignored without an error, so nothing is stored.
        switch (type) {

            case 0:
                touchParent = parent;
                break;
            case 1:
                nonTouchParent = parent;
                break;
        }
    }

    public boolean hasNestedScrollingParent(int type) {
        // Derived from getParent, so an unknown type always reports false.
        return getParent(type) != null;
    }
}
