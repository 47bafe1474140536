/*
 * Loads all programs stored for one TV channel from the TvContract provider, turning each row into
 * a ProgramEntry through fromCursor.
 */
package com.syvanex.view;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public enum ProgramQuery {

    /**
     * An enum with no constants, used only as a holder for the static method.
     */
    ;

    public static List<ProgramEntry> queryPrograms(ContentResolver contentResolver, Uri channelUri) {

        Uri programs = TvContract.buildProgramsUriForChannel(channelUri);

        List<ProgramEntry> entries = new ArrayList<>(30);

        // Rows come sorted by start time, ascending, and try-with-resources closes the cursor even
        // when reading fails.
        try (Cursor cursor = contentResolver.query(programs, null, null, null, TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS + " ASC")) {

            // A null cursor or zero rows yields an empty list.
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    entries.add(ProgramEntry.fromCursor(cursor));
                }
            }
        } catch (Exception unused) {
            LogBuilder.log("Unable to get programs for ", channelUri);
        }
        return entries;
    }
}
