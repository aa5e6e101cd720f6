/*
 * Cursor counterpart of the flexible array adapter: each row is bound by a JSAFlexibleRow
 * callback, which receives the cursor given to updateRow and a null item.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.LayoutRes;

public class JSAFlexibleCursorAdapter<T,W extends JSACustomRowWrapper> extends JSACustomCursorAdapter<W> {
    private JSAFlexibleRow<T,W> mRow;

    public JSAFlexibleCursorAdapter(JSAFlexibleRow<T,W> row, Class<W> type, Context context, Cursor c, @LayoutRes int resouce) {
        this(row,type,context,c,new int[] {resouce});
    }

    public JSAFlexibleCursorAdapter(JSAFlexibleRow<T,W> row, Class<W> type, Context context, Cursor c, @LayoutRes int[] resouces) {
        super(type,context,c,resouces);
        // A null row is refused here, since every updateRow call goes through it.
        if(row == null) throw new IllegalArgumentException("flexible row cannot be null");
        mRow = row;
    }

    @Override protected void updateRow(W wrapper, Cursor cursor) {
        mRow.updateRow(wrapper,cursor,null);
    }
}
