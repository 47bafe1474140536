package com.syvanex.view;

import android.app.Activity;
import android.os.Handler;

/**
 * An activity that hosts fragments (through a FragmentHost) and asks for permissions on their behalf.
 */
public class HostDelegate extends Activity {
    public final Handler handler = new Handler();
    /**
     * True while a request code was already checked (a fragment's request); it is not checked again.
     */
    public boolean requestCodeChecked;

    /**
     * Request codes of an activity may use only the lower 16 bits.
     */
    public static void checkRequestCode(int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
    }
}
