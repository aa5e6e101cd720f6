/*
 * Array adapter that hands the binding of each row to a JSAFlexibleRow callback instead of needing
 * a subclass. It takes items as an array or a list, with one or several layout resources, and
 * passes them and the wrapper type to JSACustomArrayAdapter. The single-layout constructors wrap
 * the layout in a one-element array.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class JSAFlexibleArrayAdapter<T,W extends JSACustomRowWrapper> extends JSACustomArrayAdapter<T,W> {
    private JSAFlexibleRow<T,W> mRow;

    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T,W> row, Class<W> type, @NonNull Context context, @LayoutRes int layout, @NonNull T[] objects) {
        this(row,type,context,new int[] {layout},objects);
    }

    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T,W> row, Class<W> type,@NonNull Context context, @LayoutRes int layout, @NonNull List<T> objects) {
        this(row,type,context,new int[] {layout},objects);
    }

    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T,W> row, Class<W> type,@NonNull Context context, @LayoutRes int[] layouts, @NonNull List<T> objects) {
        super(type,context,layouts,objects);
        // Refused here because updateRow calls the row for every item.
        if(row == null) throw new IllegalArgumentException("flexible row cannot be null");
        mRow = row;
    }

    public JSAFlexibleArrayAdapter(JSAFlexibleRow<T,W> row, Class<W> type,@NonNull Context context, @LayoutRes int[] layouts, @NonNull T[] objects) {
        super(type,context,layouts,objects);
        if(row == null) throw new IllegalArgumentException("flexible row cannot be null");
        mRow = row;
    }

    @Override protected void updateRow(@NonNull W wrapper, @Nullable T object) {
        // The cursor argument is always null here, while the item itself may be null.
        mRow.updateRow(wrapper,null,object);
    }
}
