/*
 * Base RecyclerView view holder that keeps its row view and an optional Context, and turns clicks
 * on the row into list-item callbacks. Both constructors register the holder itself as the row's
 * click listener, so a listener set later through setOnListItemClickListener receives the clicked
 * view and the holder's position.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import nz.co.meldavia.android.proguard.JSAKeep;

@JSAKeep public abstract class JSACustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final Context mContext;

    protected final View mRow;

    @Nullable
    private JSACustomRecyclerArrayAdapter.OnListItemClickListener mOnListItemClickListener;

    @JSAKeep protected JSACustomViewHolder(@NonNull View row) {
        super(row);
        mContext = null;
        mRow    = row;
        mRow.setOnClickListener(this);
    }

    @JSAKeep public JSACustomViewHolder(@NonNull Context context, @NonNull View row) {
        super(row);
        mContext = context;
        mRow    = row;
        mRow.setOnClickListener(this);
    }

    public Context getContext() {
        return mContext;
    }

    public View getRow() {
        return mRow;
    }

    public void setOnListItemClickListener(@Nullable JSACustomRecyclerArrayAdapter.OnListItemClickListener onListItemClickListener) {
        mOnListItemClickListener = onListItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks arrive even when no listener is set; they are dropped until one is assigned, and
        // passing null removes it again.
        if(mOnListItemClickListener != null) {
            mOnListItemClickListener.onListItemClick(v, getPosition());
        }
    }
}
