/*
 * Runs filter queries through a source that the casts require to be a CursorSource and, when
 * results are published, also a CursorHolder. The resulting cursor travels in FilterResults.values
 * to publishResults, which installs it in the source.
 */
package com.syvanex.view;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {
    public FilterSource source;

    public CursorFilter(final FilterSource source) {
        this.source = source;
    }

    public CharSequence convertResultToString(final Object o) {
        return ((CursorSource)this.source).convertToString((Cursor)o);
    }
    
    public FilterResults performFiltering(final CharSequence charSequence) {
        // A null cursor is allowed and is reported as zero results with null values.
        final Cursor cursor = ((CursorSource)this.source).runQuery(charSequence);
        final FilterResults filterResults = new FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
        }
        else {
            filterResults.count = 0;
        }
        filterResults.values = cursor;
        return filterResults;
    }
    
    public void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
        final FilterSource source = this.source;
        final Cursor c = ((CursorHolder)source).cursor;
        // The cursor is changed only for a non-null result that differs from the holder's current
        // cursor. Republishing the same cursor or a null result leaves the source untouched.
        if (filterResults.values != null && filterResults.values != c) {
            ((CursorSource)source).changeCursor((Cursor)filterResults.values);
        }
    }

    interface FilterSource {
    }
}
