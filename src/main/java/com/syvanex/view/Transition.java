package com.syvanex.view;

import android.app.SharedElementCallback;
import android.view.View;

/**
 * A fragment as the fragment manager and the transitions see it.
 */
public class Transition {
    /**
     * Set by the manager when the fragment is added.
     */
    public String who;
    public String tag;
    public View view;
    public SharedElementCallback enterTransitionCallback;
}
