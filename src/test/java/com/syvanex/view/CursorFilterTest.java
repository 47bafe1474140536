/*
 * Tests the suggestion listeners of a SearchView and CursorFilter over a CursorHolder. rows builds
 * a fresh MatrixCursor of the names with a prefix, Source serves those rows as the filter's query
 * and reads column 1 as text, and the filter test waits on the main looper until the filtered
 * cursor replaces the first one.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorFilterTest {

    /**
     * The _id column holds the index in names, so rows("b", "alpha", "beta", "bravo") holds (1,
     * beta) and (2, bravo).
     */
    private static MatrixCursor rows(String prefix, String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                cursor.addRow(new Object[]{i, names[i]});
            }
        }
        return cursor;
    }

    static class Source extends CursorHolder implements CursorFilter.FilterSource {
        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(1);
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            // Each query builds a new cursor over the same three names, so a swap never hands back
            // the cursor already held.
            return rows(constraint.toString(), "alpha", "beta", "bravo");
        }
    }

    @Test
    public void selectedSuggestionSetsTheQueryAndClickedOneSubmitsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchView searchView = new SearchView(activity);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                rows("", "alpha", "beta"), new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        // Column 1 is name, so the adapter turns a row into the text the SearchView is given.
        adapter.setStringConversionColumn(1);
        searchView.setSuggestionsAdapter(adapter);
        final List<String> submitted = new ArrayList<>();
        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                submitted.add(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Selecting position 1 only fills in the query text; nothing is submitted.
        new SearchViewItemListener(searchView).onItemSelected(null, null, 1, 1);
        assertEquals("beta", searchView.getQuery().toString());
        assertTrue(submitted.isEmpty());

        // Clicking position 0 fills in "alpha" and submits it.
        new SearchItemClickListener(searchView).onItemClick(null, null, 0, 0);
        assertEquals("alpha", searchView.getQuery().toString());
        assertEquals(Collections.singletonList("alpha"), submitted);
    }

    @Test
    public void filteringSwapsInTheNewCursorAndClosesTheOld() throws InterruptedException {
        Source source = new Source();
        Cursor first = source.runQuery("");
        source.cursor = first;
        CursorFilter filter = new CursorFilter(source);

        // The new cursor arrives asynchronously, so the loop sleeps and idles the main looper up
        // to 200 times until source.cursor changes.
        filter.filter("b");
        for (int i = 0; i < 200 && source.cursor == first; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, source.cursor.getCount());
        // The old cursor is closed once the new one is swapped in.
        assertTrue(first.isClosed());
        source.cursor.moveToFirst();
        assertEquals("beta", filter.convertResultToString(source.cursor));
        // Leaves no cursor held when the test ends.
        source.changeCursor(null);
    }
}
