/*
 * Stand-in for android.support.v7.widget.SearchView of the support library's appcompat-v7 (an AAR,
 * not served as a jar): the platform SearchView plus the two suggestion entry points its list
 * listeners call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    /**
     * A clicked suggestion: its text becomes the query, which is submitted.
     */
    public boolean onItemClicked(int position, int actionKey, String actionMsg) {
        return useSuggestion(position, true);
    }

    /**
     * A selected suggestion: its text becomes the query, not submitted.
     */
    public void d(int position) {
        useSuggestion(position, false);
    }

    private boolean useSuggestion(int position, boolean submit) {
        CursorAdapter adapter = getSuggestionsAdapter();
        Cursor cursor = adapter == null ? null : adapter.getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return false;
        }
        setQuery(adapter.convertToString(cursor), submit);
        return true;
    }
}
