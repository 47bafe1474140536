/*
 * Base for objects that host fragments. It holds the host activity, its context and handler, and a
 * FragmentManagerImpl it creates itself. Subclasses supply onStartActivityResult.
 */
package com.syvanex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public abstract class FragmentHost<E> extends FragmentHostBase {

    public final Activity activity;
    public final Context context;
    public final Handler handler;
    public final FragmentManagerImpl fragmentManager;

    /**
     * One HostDelegate serves as both activity and context. Its handler is read before either
     * check, so a null delegate fails on that read.
     */
    public FragmentHost(HostDelegate context) {
        this.fragmentManager = new FragmentManagerImpl();
        Handler hostHandler = context.handler;
        this.activity = context;
        Preconditions.checkNotNull(context, "context == null");
        this.context = context;
        Preconditions.checkNotNull(hostHandler, "handler == null");
        this.handler = hostHandler;
    }

    public abstract void onStartActivityResult(Transition fragment, Intent intent, int requestCode, Bundle options);
}
