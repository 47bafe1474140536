package com.syvanex.view;

import android.content.Context;
import android.os.Process;

/**
 * Context helpers shared by ActivityHelper and the TV input service.
 */
public class CompatActivityBase {

    /**
     * Asks the context whether this process holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
