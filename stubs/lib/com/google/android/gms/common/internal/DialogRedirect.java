// Stand-in for Google Play services' com.google.android.gms.common.internal.DialogRedirect: a
// dialog button listener that performs the redirect (a()) and then dismisses the dialog.
package com.google.android.gms.common.internal;

import android.content.DialogInterface;

public abstract class DialogRedirect implements DialogInterface.OnClickListener {

    public DialogRedirect() {
    }

    public abstract void a();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            a();
        } finally {
            dialog.dismiss();
        }
    }
}
