package com.syvanex.view;

import android.database.Cursor;

/**
 * Holds the current cursor of a filtered list; a new cursor replaces it and the old one is closed.
 */
public abstract class CursorHolder implements CursorSource {
    public Cursor cursor;

    @Override
    public void changeCursor(Cursor newCursor) {
        Cursor old = this.cursor;
        if (newCursor == old) {
            return;
        }
        this.cursor = newCursor;
        if (old != null) {
            old.close();
        }
    }
}
