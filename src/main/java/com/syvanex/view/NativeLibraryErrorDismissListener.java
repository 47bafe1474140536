package com.syvanex.view;

import android.content.DialogInterface;

/**
 * Rethrows the native library load failure, unchanged, once its dialog has been dismissed.
 */
public final class NativeLibraryErrorDismissListener implements DialogInterface.OnDismissListener {
    public final Throwable error;

    public NativeLibraryErrorDismissListener(Throwable error) {
        this.error = error;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        App.rethrowDialogError(error, dialog);
    }
}
