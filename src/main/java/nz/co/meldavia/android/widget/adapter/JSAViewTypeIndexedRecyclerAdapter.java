/*
 * Reports a list of integer view type ids, without extending any adapter interface.
 */
package nz.co.meldavia.android.widget.adapter;

import java.util.List;

public interface JSAViewTypeIndexedRecyclerAdapter {
	public List<Integer> getItemViewTypeIds();
}
