/*
 * Tests ActivityHelper.requestPermissions on a host activity that records the last permission
 * result it gets. From API 23 the request goes to the platform once its code passes a check. Below
 * 23, with Robolectric's SDK level faked, no platform request is made. Instead a result with each
 * permission's current grant state is posted to the main looper.
 */
package com.syvanex.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {
    /**
     * Two permissions, so a granted one and a denied one can be told apart in the grant results.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    public static class PermissionActivity extends HostDelegate
            implements ActivityHelper.PermissionAware, ActivityHelper.ResultDeliverable {
        int requestCode = -1;
        int[] grantResults;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.grantResults = grantResults;
        }
    }

    @Test
    public void fromApi23ThePlatformRequestCarriesTheCheckedCode() {
        final PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // 0x10001 does not fit in 16 bits; the call throws before any platform request is made.
        assertThrows(IllegalArgumentException.class, () -> ActivityHelper.requestPermissions(activity, PERMISSIONS, 0x10001));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ActivityHelper.requestPermissions(activity, PERMISSIONS, 5);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void belowApi23TheResultIsPostedBack() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 22 and restored in finally, so later tests see the real level even
        // if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ActivityHelper.requestPermissions(activity, PERMISSIONS, 7);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Nothing is delivered during the call; the result arrives only when the main looper runs.
        assertEquals(-1, activity.requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, activity.requestCode);
        // Results follow request order: location was granted and the camera was not.
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, activity.grantResults);
        // Below API 23 the platform is never asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
