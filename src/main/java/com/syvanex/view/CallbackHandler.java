/*
 * Dispatches messages on the given looper by their what code. Code 1 runs the GuardedTask in obj
 * against the stored zzbd target, code 2 rethrows the RuntimeException in obj on the looper's
 * thread, and other codes are ignored.
 */
package com.syvanex.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.api.internal.zzbd;

public final class CallbackHandler extends Handler {
    public final zzbd target;
    
    public CallbackHandler(zzbd target, Looper looper) {
        super(looper);
        this.target = target;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            default: {
                "Unknown message id: ".concat(String.valueOf(message.what));
                break;
            }
            case 2: {
                // obj must hold a RuntimeException here; anything else fails the cast with
                // ClassCastException.
                throw (RuntimeException)message.obj;
            }
            case 1: {
                final GuardedTask guardedTask = (GuardedTask)message.obj;
                guardedTask.runIfCurrent(target);
            }
        }
    }
}
