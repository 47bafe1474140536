package com.syvanex.view;

import android.database.Cursor;

/**
 * Where a CursorFilter gets its rows and hands the new cursor.
 */
public interface CursorSource {
    CharSequence convertToString(Cursor cursor);

    Cursor runQuery(CharSequence constraint);

    void changeCursor(Cursor cursor);
}
