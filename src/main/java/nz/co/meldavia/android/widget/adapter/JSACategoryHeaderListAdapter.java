package nz.co.meldavia.android.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.widget.JSACategoryHeaderListWrapper;

/**
 * Wraps a view so it can be displayed as a category header in a {@link JSACategoryHeaderListWrapper}.
 * @see JSACategoryListAdapter for a nicer approach using {@link JSAMergeAdapter}
 */
public abstract class JSACategoryHeaderListAdapter extends BaseAdapter implements JSACategoryHeaderListWrapper.StickyListAdapter, JSACategoryHeaderListWrapper.NewViewListAdapter, JSAViewTypeIndexedAdapter {

	/**
	 * Created once and reused for every call, so this adapter shows exactly one row.
	 */
	protected View mView;

	@Override
	public int getCount() {
		// A single header row; this matches the cached view returned for any position.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mView == null) {
			// create and cache
			mView = newView(position, parent);
		}
		return mView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mView;
	}

	@Override
	public abstract View newView(int position, ViewGroup parent);

	@Override
	public boolean willStickToTop(int position) {
		return true;
	}

	@Override
	public List<Integer> getItemViewTypeIds() {
		// One view type per header adapter, taken from the subclass.
		return JSAIntegerUtil.toArrayList(new int[] { getItemViewTypeId() });
	}

	protected abstract int getItemViewTypeId();
}
