package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Cursor-backed form of the custom adapter. The wrapper is created once per row in newView and
 * read back from the tag in bindView.
 */
public abstract class JSACustomCursorAdapter<W extends JSACustomRowWrapper> extends CursorAdapter implements JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

	private Constructor<W> mWrapperConstructor;
	private Constructor<W> mWrapperContextConstructor;
	private final LayoutInflater mLayoutInflater;
	private final JSAAdapterSelectionMixin mSelectionMixin;
	private final Class<W> mWrapperClass;
	private final Context mThemedContext;
	private final int[] mResourceIds;
	private final String mUniqueLongIdColumnName;

	protected abstract void updateRow(W wrapper, Cursor cursor);

	/**
	 * @see JSACustomCursorAdapter#JSACustomCursorAdapter(Class, Context, Cursor, int[], String)
	 */
	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int resourceid) {
		this(wrapperClass, context, c, new int[] { resourceid });
	}

	/**
	 * @see JSACustomCursorAdapter#JSACustomCursorAdapter(Class, Context, Cursor, int[], String)
	 */
	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resourceids) {
		this(wrapperClass, context, c, resourceids, null);
	}

	/**
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @param context
	 * @param c	the cursor
	 * @param resourceId	the layout resource id
	 * @param uniqueLongIdColumnName	passing a unique long column name is preferred, but not required ({@link #getItemId(int)}
	 * will fall back to the default {@link CursorAdapter#getItemId(int)} if not set)
	 * @see nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter#JSACustomCursorAdapter(Class, Context, Cursor, int[], String)
	 */
	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int resourceId, String uniqueLongIdColumnName) {
		this(wrapperClass, context, c, new int[] { resourceId }, uniqueLongIdColumnName);
	}

	/**
	 *
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @param context
	 * @param c	the cursor
	 * @param resourceIds	the layout resource ids (see {@link #getViewTypeCount()})
	 * @param uniqueLongIdColumnName	passing a unique long column name is preferred, but not required ({@link #getItemId(int)}
	 * will fall back to the default {@link CursorAdapter#getItemId(int)} if not set)
	 */
	public JSACustomCursorAdapter(Class<W> wrapperClass, Context context, Cursor c, int[] resourceIds, String uniqueLongIdColumnName) {
		super(context, c);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionMixin = new JSAAdapterSelectionMixin();
		mWrapperClass = wrapperClass;
		// Kept so that wrappers and getContext() use the context that was passed in, which may be
		// themed.
		mThemedContext = context;
		mResourceIds = resourceIds;
		mUniqueLongIdColumnName = uniqueLongIdColumnName;
		initialiseWrapperConstructor();
	}

	/**
	 * Prefers a (Context, View) constructor. If neither form exists, the failure is only logged
	 * and every newView will log and return a row with no tag.
	 */
	protected void initialiseWrapperConstructor() {
		try {
			mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class, View.class);
			if (mWrapperContextConstructor != null) {
				mWrapperContextConstructor.setAccessible(true);	// (in case private constructor)
			} else {
				mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
				mWrapperConstructor.setAccessible(true);	// (in case private constructor)
			}
		} catch (Exception e) {
			JSALogUtil.e("error initialising row wrapper constructor, ensure wrapper class is static: " + mWrapperClass, e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// note: the wrapper is attached to the row in "newView"
		W wrapper = (W) row.getTag();
		try {
			updateRow(wrapper, cursor);
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// create the view
		int resourceId = mResourceIds[getItemViewType(cursor.getPosition())];
		View row = mLayoutInflater.inflate(resourceId, parent, false);

		W wrapper;
		try {
			if (mWrapperContextConstructor != null) {
				wrapper = mWrapperContextConstructor.newInstance(getContext(), row);
			} else {
				wrapper = mWrapperConstructor.newInstance(row);
			}
			row.setTag(wrapper);
		} catch (Exception e) {
			JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
			return row;
		}
		try {
			// The row is bound here as well as being created, so it shows data straight away.
			updateRow(wrapper, cursor);
		} catch (RuntimeException e) {
			JSALogUtil.e("error updating row", e);
		}
		return row;
	}

	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	@Override
	public void onMovedToScrapHeap(View row) {
		try {
			W wrapper = (W) row.getTag();
			onRowRecycled(wrapper);
		} catch (Exception e) {
			JSALogUtil.e("error recycling row", e);
		}
	}

	protected void onRowRecycled(W wrapper) {
	}

	public Context getContext() {
		return mThemedContext;
	}

	@Override
	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(mResourceIds);
	}

	@Override
	public int getViewTypeCount() {
		return mResourceIds.length;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 when the cursor is missing or cannot move to the position.
		long result = 0;
		if (mUniqueLongIdColumnName == null) {
			// no column name, use the default implementation
			result = super.getItemId(position);
		} else {
			// read the id from the given unique column
			Cursor cursor = getCursor();
			if (cursor != null && cursor.moveToPosition(position)) {
				// Throws IllegalArgumentException if the column is not in the cursor.
				result = cursor.getLong(cursor.getColumnIndexOrThrow(mUniqueLongIdColumnName));
			}
		}
		return result;
	}

	/* ========== (see JSAAdapterSelectionMixin) ========== */

	public void setSelectedIndex(int index) {
		if (mSelectionMixin.setSelectedIndex(index)) {
			notifyDataSetChanged();
		}
	}

	public void setSelectedIndices(List<Integer> indices) {
		if (mSelectionMixin.setSelectedIndices(indices)) {
			notifyDataSetChanged();
		}
	}

	public void selectIndex(int index) {
		if (mSelectionMixin.selectIndex(index)) {
			notifyDataSetChanged();
		}
	}

	public void unselectIndex(int index) {
		if (mSelectionMixin.unselectIndex(index)) {
			notifyDataSetChanged();
		}
	}

	public void clearSelectedIndices() {
		if (mSelectionMixin.clearSelectedIndices()) {
			notifyDataSetChanged();
		}
	}

	public void toggleIndexSelection(int index) {
		if (mSelectionMixin.toggleIndexSelection(index)) {
			notifyDataSetChanged();
		}
	}

	public int getSelectedIndex() {
		return mSelectionMixin.getSelectedIndex();
	}

	public List<Integer> getSelectedIndices() {
		return mSelectionMixin.getSelectedIndices();
	}

	public boolean isIndexSelected(int index) {
		return mSelectionMixin.isIndexSelected(index);
	}
}
