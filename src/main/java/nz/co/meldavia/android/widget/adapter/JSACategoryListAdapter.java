package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * A {@link JSAMergeAdapter} implementation that passes through {@link JSACategoryHeaderListWrapper.StickyListAdapter}
 * and {@link JSACategoryHeaderListWrapper.NewViewListAdapter} callbacks from the contained adapters.
 * @see JSACategoryHeaderListAdapter to avoid the overhead of writing an adapter (if you just
 * want to wrap a view)
 */
public class JSACategoryListAdapter extends JSAMergeAdapter implements JSACategoryHeaderListWrapper.StickyListAdapter, JSACategoryHeaderListWrapper.NewViewListAdapter {


	/**
	 * Delegates to whichever merged adapter owns the position, using the position local to that
	 * adapter.
	 */
	@Override
	public boolean willStickToTop(int position) {
		// Defaults to false when the owning adapter is missing or does not implement
		// StickyListAdapter.
		boolean result = false;
		ListAdapter adapter = getAdapter(position);
		if (adapter != null && adapter instanceof JSACategoryHeaderListWrapper.StickyListAdapter) {
			result = ((JSACategoryHeaderListWrapper.StickyListAdapter) adapter).willStickToTop(getAdapterPosition(position));
		}
		return result;
	}

	@Override
	public View newView(int position, ViewGroup parent) {
		// Returns null when the owning adapter does not implement NewViewListAdapter, so callers
		// must handle a null view.
		View result = null;
		ListAdapter adapter = getAdapter(position);
		if (adapter != null && adapter instanceof JSACategoryHeaderListWrapper.NewViewListAdapter) {
			result = ((JSACategoryHeaderListWrapper.NewViewListAdapter) adapter).newView(getAdapterPosition(position), parent);
		}
		return result;
	}
}
