/*
 * A thin wrapper over the native record engine. Both libraries load when the class first
 * initializes, and only on Android 5.0 or later.
 */
package com.syvanex.hdhomerun_record;

import android.os.Build;

public class SDNativeService
{
    public final native int native_record_main(String... args);

    public final native String native_dir_get_fs_type(String dir);

    static
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            System.loadLibrary("com_syvanex_hdhomerun_record");
            System.loadLibrary("com_syvanex_view_SDAVSource");
        }
    }

    public final int runRecordMain(String... args)
    {
        return native_record_main(args);
    }
}
