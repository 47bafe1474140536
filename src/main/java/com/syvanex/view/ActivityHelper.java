/*
 * Static helpers that send runtime-permission requests, result-returning launches and rationale
 * checks to an Activity. The permission methods choose between the framework call and a fallback
 * based on the SDK level.
 */
package com.syvanex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class ActivityHelper extends CompatActivityBase {

  public static void requestPermissions(Activity activity, String permissions[], int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On M and later, a request code other than -1 first goes to HostDelegate.checkRequestCode,
      // but only for a PermissionAware activity whose requestCodeChecked flag is still false.
      if (activity instanceof PermissionAware && !((HostDelegate) activity).requestCodeChecked && requestCode != -1) {
        HostDelegate.checkRequestCode(requestCode);
      }
      activity.requestPermissions(permissions, requestCode);
    } else if (activity instanceof ResultDeliverable) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new PermissionResultRunnable(permissions, activity, requestCode));
    }
  }

  public static void doNothing() {
    // Intentionally empty.
  }

  public static void startActivityResult(
    Activity activity, Intent intent, int requestCode, Bundle options) {
    activity.startActivityForResult(intent, requestCode, options);
  }

  public static void startIntentSenderResult(
    Activity activity,
    IntentSender intent,
    int requestCode,
    Intent fillInIntent,
    int flagsMask,
    int flagsValues,
    int extraFlags,
    Bundle options)
    throws IntentSender.SendIntentException {
    activity.startIntentSenderForResult(
      intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
  }

  public static boolean shouldShowRationale(Activity activity, String permission) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return activity.shouldShowRequestPermissionRationale(permission);
    } else {
      // Below M no rationale is ever needed, so the answer is always false.
      return false;
    }
  }

  public interface ResultDeliverable {
  }

  public interface PermissionAware {

  }
}
