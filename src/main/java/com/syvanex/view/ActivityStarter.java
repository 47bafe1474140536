/*
 * Holds an intent, an activity and a request code. On a() it launches that intent from that
 * activity for a result under that code.
 */
package com.syvanex.view;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.DialogRedirect;

public final class ActivityStarter extends DialogRedirect
{

    public final Intent intent;
    public final Activity activity;
    public final int requestCode;

    public ActivityStarter(Intent intent, Activity activity, int requestCode)
    {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void a()
    {
        // A null intent turns a() into a no-op, so nothing is launched.
        if(intent != null)
        {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
