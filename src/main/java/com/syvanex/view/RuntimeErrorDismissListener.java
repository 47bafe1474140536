package com.syvanex.view;

import android.content.DialogInterface;

/**
 * Rethrows the error once its dialog has been dismissed, so the app ends after the user has read
 * the message.
 */
public final class RuntimeErrorDismissListener implements DialogInterface.OnDismissListener {
    public final RuntimeException error;

    public RuntimeErrorDismissListener(RuntimeException error) {
        this.error = error;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        App.throwDialogError(error, dialog);
    }
}
