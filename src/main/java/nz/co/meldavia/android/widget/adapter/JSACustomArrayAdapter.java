package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Rows keep their wrapper W in the view tag, so a recycled row reuses its wrapper. Selection calls
 * go through a mixin and refresh the list only when the selection changed.
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> implements JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

		private Constructor<W> mWrapperConstructor;
		private Constructor<W> mWrapperContextConstructor;
		private final LayoutInflater mLayoutInflater;
		private final Class<W> mWrapperClass;
		private final int[] mResourceIds;
		private final JSAAdapterSelectionMixin mSelectionMixin;

		protected abstract void updateRow(W wrapper, T item);

		/**
		 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
		 * avoid memory leaks in the adapter
		 * @param context
		 * @param resourceId	the layout resource id
		 * @param objects	the objects to represent in the ListView
		 * @see nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter#JSACustomArrayAdapter(Class, Context, int[], Object[])
		 */
		public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int resourceId, T[] objects) {
			this(wrapperClass, context, new int[] { resourceId }, objects);
		}

		/**
		 *
		 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
		 * avoid memory leaks in the adapter
		 * @param context
		 * @param resourceIds	the layout resource ids to be used for corresponding view types (see {@link android.widget.BaseAdapter#getViewTypeCount()})
		 * @param objects	the objects to represent in the ListView
		 */
		public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resourceIds, T[] objects) {
			// resourceIds[0] is passed to ArrayAdapter, but the rows are inflated through
			// inflateRow, which chooses the layout by view type. The array must not be empty.
			super(context, resourceIds[0], objects == null ? (T[]) new Object[0] : objects);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectionMixin = new JSAAdapterSelectionMixin();
			mWrapperClass = wrapperClass;
			mResourceIds = resourceIds;
			initialiseWrapperConstructor();
		}

		/**
		 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
		 * avoid memory leaks in the adapter
		 * @param context
		 * @param resourceId	the layout resource id
		 * @param objects	the objects to represent in the ListView
		 * @see #JSACustomArrayAdapter(Class, Context, int[], List)
		 */
		public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int resourceId, List<? extends T> objects) {
			this(wrapperClass, context, new int[] { resourceId }, objects);
		}

		/**
		 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
		 * avoid memory leaks in the adapter
		 * @param context
		 * @param resourceIds	the layout resource ids to be used for corresponding view types (see {@link android.widget.BaseAdapter#getViewTypeCount()})
		 * @param objects	the objects to represent in the ListView
		 */
		public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int[] resourceIds, List<? extends T> objects) {
			// The given list is used as the backing store, not copied, so later edits to it show
			// in the adapter.
			super(context, resourceIds[0], objects == null ? new ArrayList<T>() : (List<T>) objects);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectionMixin = new JSAAdapterSelectionMixin();
			mWrapperClass = wrapperClass;
			mResourceIds = resourceIds;
			initialiseWrapperConstructor();
		}

		/**
		 * Prefers a (Context, View) constructor. If neither form exists, the failure is only
		 * logged, both fields stay null, and creating a row will fail in getView.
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
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				// create the view
				row = inflateRow(position, parent);
			}
			// try and get wrapper out of view, create if needed
			W wrapper = (W) row.getTag();
			// The tag is null only on freshly inflated rows, since recycled rows keep the wrapper
			// set below.
			if (wrapper == null) {
				// no wrapper attached to this row yet
				try {
					if (mWrapperContextConstructor != null) {
						wrapper = mWrapperContextConstructor.newInstance(getContext(), row);
					} else {
						wrapper = mWrapperConstructor.newInstance(row);
					}
					row.setTag(wrapper);
				} catch (Exception e) {
					JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
					// The row is returned without data rather than crashing the list.
					return row;
				}
			}
			try {
				updateRow(wrapper, position);
			} catch (RuntimeException e) {
				JSALogUtil.e("error updating row", e);
			}
			return row;
		}

		protected LayoutInflater getLayoutInflater() {
			return mLayoutInflater;
		}

		protected View inflateRow(int position, ViewGroup parent) {
			// getItemViewType must return values below getViewTypeCount, which is the array length
			// here, or this lookup goes out of bounds.
			int resourceId = mResourceIds[getItemViewType(position)];
			return mLayoutInflater.inflate(resourceId, parent, false);
		}

		protected void updateRow(W wrapper, int position) {
			try {
				updateRow(wrapper, getItem(position));
			} catch (RuntimeException e) {
				JSALogUtil.e("error updating row", e);
			}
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

		public void addAllSupport(Collection<? extends T> collection) {
			// try and construct using "addAll" method
			if (!addAll(this, collection)) {
				// couldn't use addAll, do it by hand
				try {
					for (T item : collection) {
						add(item);
					}
				} catch (UnsupportedOperationException e) {
					// A T[] passed to ArrayAdapter is wrapped as a fixed-size list, so add throws
					// here.
					throw new RuntimeException("ArrayAdapter cannot be initialised with T[] and then have items added (Arrays.ArrayList is static). Initialise with List<T>.");
				}
			}
		}

		public void addAllSupport(T[] items) {
			addAllSupport(JSAArrayUtil.toArrayList(items));
		}

		@Override
		public List<Integer> getItemViewTypeIds() {
			return JSAIntegerUtil.toArrayList(mResourceIds);
		}

		@Override
		public int getViewTypeCount() {
			// One view type per layout id, which matches the indexing in inflateRow.
			return mResourceIds.length;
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

		/* ========== (reflection trick) ========== */

		/**
		 * Attempts to call the {@link ArrayAdapter#addAll(Collection)} method via reflection, as it may not be available
		 * @param adapter
		 * @param collection
		 * @return TRUE if successful
		 */
		protected static <T> boolean addAll(ArrayAdapter<T> adapter, Collection<? extends T> collection) {
			boolean succeeded = true;
			try {
				// Looked up at runtime so the call still works where ArrayAdapter has no addAll,
				// and falls back to false there.
				Method method = ArrayAdapter.class.getMethod("addAll", Collection.class);
				method.invoke(adapter, collection);
			} catch (Exception e) {
				succeeded = false;
			}
			return succeeded;
		}
}
