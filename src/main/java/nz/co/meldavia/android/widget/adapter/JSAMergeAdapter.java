/*
 * Joins several adapters into one list by placing their items end to end. A merged position is
 * walked through the children in order, subtracting each one's count until it falls inside one,
 * and the call is then forwarded there with the local position. One shared observer is registered
 * on every child, so a change in any child is reported as a change of the whole. View type ids
 * from all children are gathered into one ordered list, and each row's type is reported as its
 * index in that list.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JSAMergeAdapter extends BaseAdapter implements JSAViewTypeIndexedAdapter {
    /**
     * List order decides where each child's items appear in the merged list.
     */
    protected ArrayList<JSAViewTypeIndexedAdapter> mAdapters;

    protected ForwardingDataSetObserver observer;

    /**
     * Built on first use and then kept as is; nothing in this class clears it when adapters are
     * added or removed.
     */
    protected List<Integer> mItemViewTypeIds;

    public JSAMergeAdapter() {
        this.mAdapters = new ArrayList<>();
        this.observer = new ForwardingDataSetObserver();
    }

    public void addAdapter(@NonNull JSAViewTypeIndexedAdapter viewTypeAdapter) {
        addAdapter(mAdapters.size(),viewTypeAdapter);
    }

    /**
     * Registers the shared observer so later changes in this child propagate, then notifies
     * because merged counts and positions shift.
     */
    public void addAdapter(int index, @NonNull JSAViewTypeIndexedAdapter viewTypeAdapter) {
        mAdapters.add(index,viewTypeAdapter);
        viewTypeAdapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void removeAdapter(@NonNull  JSAViewTypeIndexedAdapter viewTypeAdapter) {
        // Adapters not in the list are ignored; with duplicates, only the first occurrence is
        // removed.
        if(mAdapters.contains(viewTypeAdapter)) {
            removeAdapter(mAdapters.indexOf(viewTypeAdapter));
        }
    }

    public void removeAdapter(int index) {
        // Out-of-range indexes are ignored rather than thrown.
        if(index >= 0 && index < mAdapters.size()) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = mAdapters.remove(index);
            viewTypeAdapter.unregisterDataSetObserver(observer);
            notifyDataSetChanged();
        }
    }

    /**
     * Gives the position inside the child that holds a merged position. For example, with child
     * counts 3 and 4, position 5 skips the first child (5-3=2) and returns 2; positions past the
     * total return -1.
     */
    public int getAdapterPosition(int position) {
        int index = -1;
        for (JSAViewTypeIndexedAdapter viewTypeAdapter : mAdapters) {
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                index = position;
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return index;
    }

    /**
     * Each skipped child resets the result to null, so a position past the end yields null rather
     * than the last adapter.
     */
    public JSAViewTypeIndexedAdapter getAdapter(int position) {
        JSAViewTypeIndexedAdapter viewTypeAdapter = null;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i.hasNext();) {
            viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                break;
            }
            else {
                position -= viewTypeComponentCount;
                viewTypeAdapter = null;
            }
        }
        return viewTypeAdapter;
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the position is past the end.
        Object item = null;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i
                .hasNext();) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                item = viewTypeAdapter.getItem(position);
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return item;
    }

    @Override
    public int getCount() {
        int total = 0;
        for(JSAViewTypeIndexedAdapter viewTypeAdapter: mAdapters) {
            total += viewTypeAdapter.getCount();
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // At least 1, since a BaseAdapter must report a positive type count even with no children.
        return Math.max(1, getItemViewTypeIds().size());
    }

    @Override
    public int getItemViewType(int position) {
        int type = -1;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i
                .hasNext();) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                // A child's type id becomes its index in the merged list. For example, ids [10,20]
                // from the first child and [20,30] from the second give [10,20,30], so id 30
                // reports type 2; this stays -1 past the end or if the id is not cached.
                type = getItemViewTypeIds().indexOf(viewTypeAdapter.getItemViewType(position));
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled per position, so children can disable single rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions past the end are reported as disabled.
        boolean enabled = false;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i
                .hasNext();) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                enabled = viewTypeAdapter.isEnabled(position);
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for positions past the end; convertView goes straight to the owning child.
        View result = null;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i.hasNext();) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                result = viewTypeAdapter.getView(position, convertView, parent);
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return result;
    }

    /**
     * Re-fires each child's event as an event of the merged adapter, so its own observers refresh.
     */
    private class ForwardingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public long getItemId(int position) {
        // Stays -1 when the position is past the end.
        long itemId = -1;
        for (Iterator<JSAViewTypeIndexedAdapter> i = mAdapters.iterator(); i
                .hasNext();) {
            JSAViewTypeIndexedAdapter viewTypeAdapter = i.next();
            int viewTypeComponentCount = viewTypeAdapter.getCount();
            if (position < viewTypeComponentCount) {
                itemId = viewTypeAdapter.getItemId(position);
                break;
            }
            else {
                position -= viewTypeComponentCount;
            }
        }
        return itemId;
    }

    @Override
    public List<Integer> getItemViewTypeIds() {
        // Ids follow adapter order and then each child's own order; a repeated id keeps its first
        // slot.
        if(mItemViewTypeIds != null) return mItemViewTypeIds;
        mItemViewTypeIds = new ArrayList<>();
        for (JSAViewTypeIndexedAdapter viewTypeAdapter : mAdapters) {
            for (int viewTypeId : viewTypeAdapter.getItemViewTypeIds()) {
                if(!mItemViewTypeIds.contains(viewTypeId)) {
                    mItemViewTypeIds.add(viewTypeId);
                }
            }
        }
        return mItemViewTypeIds;
    }
}
