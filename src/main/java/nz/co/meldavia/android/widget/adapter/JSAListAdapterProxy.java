/*
 * ListAdapter wrapper that forwards the enabled-state queries to the wrapped adapter and narrows
 * getAdapter's return type to ListAdapter on top of JSAAdapterProxy.
 */
package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

public class JSAListAdapterProxy extends JSAAdapterProxy implements ListAdapter {

    public JSAListAdapterProxy(ListAdapter adapter) {
        super(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return (ListAdapter) super.getAdapter();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return getAdapter().areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return getAdapter().isEnabled(position);
    }
}
