package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * RecyclerView version. The view type is used directly as an index into mResourceIds.
 */
public abstract class JSACustomRecyclerArrayAdapter<T, H extends JSACustomViewHolder> extends RecyclerView.Adapter<H> {

	private Context mContext;
	private List<T> mObjects;
	private Constructor<H> mWrapperConstructor;
	private Constructor<H> mWrapperContextConstructor;
	private final LayoutInflater mLayoutInflater;
	private final Class<H> mWrapperClass;
	private final int[] mResourceIds;
	private OnListItemClickListener mOnListItemClickListener;

	public interface OnListItemClickListener {
		public void onListItemClick(View view, int index);
	}

	protected abstract void updateRow(H holder, int index);

	/**
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @param context
	 * @param resourceId	the layout resource id
	 * @param objects	the objects to represent in the list
	 * @see nz.co.meldavia.android.widget.adapter.JSACustomRecyclerArrayAdapter#JSACustomRecyclerArrayAdapter(Class, Context, int[], Object[])
	 */
	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int resourceId, T[] objects) {
		this(wrapperClass, context, new int[] { resourceId }, objects);
	}

	/**
	 *
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @param context
	 * @param resourceIds	the layout resource ids to be used for corresponding view types
	 * @param objects	the objects to represent in the list
	 */
	@SuppressWarnings("unchecked")
	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int[] resourceIds, T[] objects) {
		mContext = context;
		// The array is copied into a resizable list, so addAll and clear are supported.
		mObjects = new ArrayList<T>(Arrays.asList(objects));
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWrapperClass = wrapperClass;
		mResourceIds = resourceIds;
		initialiseWrapperConstructor();
	}

	/**
	 * @param resourceId	the layout resource id
	 * @param objects	the objects to represent in the list
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @see #JSACustomRecyclerArrayAdapter(Class, Context, int[], List)
	 */
	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int resourceId, List<? extends T> objects) {
		this(wrapperClass, context, new int[] { resourceId }, objects);
	}

	/**
	 * @param wrapperClass	the wrapper class; must have a (View) or (Context, View) constructor so it can be instantiated via reflection, as well as being static to
	 * avoid memory leaks in the adapter
	 * @param context
	 * @param resourceIds	the layout resource ids to be used for corresponding view types
	 * @param objects	the objects to represent in the list
	 */
	@SuppressWarnings("unchecked")
	public JSACustomRecyclerArrayAdapter(Class<H> wrapperClass, Context context, int[] resourceIds, List<? extends T> objects) {
		mContext = context;
		// The caller's list is kept as the backing store, so outside changes to it need a notify
		// call.
		mObjects = objects == null ? new ArrayList<T>() : (List<T>) objects;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWrapperClass = wrapperClass;
		mResourceIds = resourceIds;
		initialiseWrapperConstructor();
	}

	protected void initialiseWrapperConstructor() {
		try {
			// Prefers a (Context, View) constructor. If neither form exists, the failure is only
			// logged and onCreateViewHolder will return null.
			mWrapperContextConstructor = JSAObjectUtil.getDeclaredConstructorNoException(mWrapperClass, Context.class, View.class);
			if (mWrapperContextConstructor != null) {
				mWrapperContextConstructor.setAccessible(true);	// (in case private constructor)
			} else {
				mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
				mWrapperConstructor.setAccessible(true);	// (in case private constructor)
			}
		} catch (Exception e) {
			JSALogUtil.e("error initialising view holder constructor, ensure wrapper class is static: " + mWrapperClass, e);
		}
	}

	@Override
	public H onCreateViewHolder(ViewGroup parent, int viewType) {
		// create the row
		View row = inflateRow(viewType, parent);
		try {
			H viewHolder;
			if (mWrapperContextConstructor != null) {
				viewHolder = mWrapperContextConstructor.newInstance(getContext(), row);
			} else {
				viewHolder = mWrapperConstructor.newInstance(row);
			}
			// The listener is attached only when a holder is created, so setting it later leaves
			// existing holders without it.
			if (mOnListItemClickListener != null) {
				viewHolder.setOnListItemClickListener(mOnListItemClickListener);
			}
			return viewHolder;
		} catch (Exception e) {
			JSALogUtil.e("error creating row wrapper, ensure wrapper class is static: " + mWrapperClass, e);
			// RecyclerView does not accept a null holder, so a constructor failure is logged here
			// and then fails again inside RecyclerView.
			return null;
		}
	}

	@Override
	public void onBindViewHolder(H viewHolder, int position) {
		updateRow(viewHolder, position);
	}

	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	protected View inflateRow(int viewType, ViewGroup parent) {
		// getItemViewType must return an index into mResourceIds; the default type 0 uses the
		// first layout.
		return mLayoutInflater.inflate(mResourceIds[viewType], parent, false);
	}

	public T getItem(int position) {
		return mObjects == null ? null : mObjects.get(position);
	}
	@Override
	public int getItemCount() {
		return mObjects == null ? 0 : mObjects.size();
	}

	public Context getContext() {
		return mContext;
	}

	public void addAll(Collection<? extends T> collection) {
		mObjects.addAll(collection);
		notifyDataSetChanged();
	}

	public void addAll(T ... items) {
		Collections.addAll(mObjects, items);
		notifyDataSetChanged();
	}

	public void clear() {
		// Notifies like addAll, so a displayed list drops its rows at once.
		mObjects.clear();
		notifyDataSetChanged();
	}

	public List<Integer> getItemViewTypeIds() {
		return JSAIntegerUtil.toArrayList(mResourceIds);
	}

	public void setOnListItemClickListener(OnListItemClickListener onItemClickListener) {
		mOnListItemClickListener = onItemClickListener;
	}

	@Override
	public void onViewRecycled(H holder) {
		super.onViewRecycled(holder);
	}
}
