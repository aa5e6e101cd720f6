/*
 * Callback that binds one row from either a cursor or an item.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.Cursor;

public interface JSAFlexibleRow<T, W extends JSACustomRowWrapper> {
    void updateRow(W wrapper, Cursor cursor, T object);
}
