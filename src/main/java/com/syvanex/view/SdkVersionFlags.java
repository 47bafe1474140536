/*
 * True on API 27 (Android 8.1) and later, computed once when the interface is initialized.
 */
package com.syvanex.view;

import android.os.Build;

public interface SdkVersionFlags {
    boolean isSdk27OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
}
