/*
 * Helpers shared by the TV input tests: the input id, the Robolectric application, a bounded wait
 * that keeps idling the main looper, and row writes and reads through the application's content
 * resolver. rows() formats each row exactly as SyncJobServiceTest.row builds its expected strings,
 * so the two can be compared directly.
 */
package com.syvanex.view.tif;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Application;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the TV input tests share: bounded waits and reading or writing provider rows. */
final class TifTests {
    /**
     * The input id written on channel rows and passed to the sync job in its extras.
     */
    static final String INPUT = "com.syvanex.view/.tif.SDTvInputService";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle. A timeout fails the assertion instead of
        // hanging, and the 10 ms sleep lets background threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Arguments alternate column name and value. Every value is stored as text through
     * String.valueOf, so 5000L becomes "5000". An odd count throws at columnsAndValues[i + 1].
     */
    static Uri insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return context().getContentResolver().insert(uri, values);
    }

    static Uri channel(String number) {
        // The returned URI's id is what the tests use as the programs' channel_id.
        return insert(TvContract.Channels.CONTENT_URI, "input_id", INPUT, "display_number", number);
    }

    /** The rows of uri as "column=value" strings joined with ", ", ordered by sortOrder. */
    static List<String> rows(Uri uri, String sortOrder, String... columns) {
        List<String> rows = new ArrayList<>();
        // The cursor is closed by try-with-resources. An empty result gives an empty list.
        try (Cursor c = context().getContentResolver().query(uri, columns, null, null, sortOrder)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // Columns are read by position, so the projection order is the order of the
                    // output.
                    row.append(i == 0 ? "" : ", ").append(columns[i]).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
