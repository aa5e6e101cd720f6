/*
 * Delegates the whole Adapter interface to a wrapped adapter, so subclasses can override single
 * calls. Observers register on the wrapped adapter itself and receive its change notifications
 * directly.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Adapter that forwards every call to the adapter it wraps.
 */
public class JSAAdapterProxy implements Adapter {

	/**
	 * Never replaced after construction. If it is null, every call throws NullPointerException.
	 */
	private final Adapter mAdapter;

	public JSAAdapterProxy(Adapter adapter) {
		mAdapter = adapter;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled convertView is passed through unchanged, so view reuse follows the wrapped
		// adapter's view types.
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}
}
