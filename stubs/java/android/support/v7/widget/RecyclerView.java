// Stand-in for the support library's RecyclerView (recyclerview-v7): a vertical list that
// creates and binds one view holder per adapter item, rebuilt on each data change.
package android.support.v7.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

    public static final long NO_ID = -1;

    private Adapter mAdapter;
    private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.mObservable.unregisterObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.mObservable.registerObserver(mObserver);
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        for (ViewHolder holder : mHolders) {
            mAdapter.onViewRecycled(holder);
        }
        mHolders.clear();
        removeAllViews();
        if (mAdapter == null) return;
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            int viewType = mAdapter.getItemViewType(position);
            ViewHolder holder = mAdapter.onCreateViewHolder(this, viewType);
            holder.mPosition = position;
            holder.mItemViewType = viewType;
            mAdapter.onBindViewHolder(holder, position);
            mHolders.add(holder);
            addView(holder.itemView);
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        private final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;
        int mPosition = -1;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }
}
