package com.syvanex.view;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that only this app's own receivers get: every intent is limited to the app's
 * package before it is sent.
 */
public final class LocalBroadcaster {

    public final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
