package com.syvanex.view;

import android.app.Activity;

/**
 * Reports to the activity whether each requested permission is held (PERMISSION_GRANTED or
 * PERMISSION_DENIED), as a permission request's result would.
 */
public class PermissionResultRunnable implements Runnable {
    public final String[] permissions;
    public final Activity activity;
    public final int requestCode;

    public PermissionResultRunnable(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = CompatActivityBase.checkSelfPermission(activity, permissions[i]);
        }
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
