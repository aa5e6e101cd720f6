/*
 * Holds a row view together with an optional Context, so list adapters can keep per-row state; the
 * single-argument constructor leaves the context null, so getContext may return null.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public class JSACustomRowWrapper {
    protected final Context mContext;

    protected final View mRow;

    public JSACustomRowWrapper(@NonNull Context context, @NonNull View row) {
        mContext = context;
        mRow    = row;
    }

    public JSACustomRowWrapper(@NonNull View row) {
        mContext = null;
        mRow    = row;
    }

    public Context getContext() {
        return mContext;
    }

    public View getRow() {
        return mRow;
    }
}
