/*
 * List adapter that also reports the integer view type ids it uses.
 */
package nz.co.meldavia.android.widget.adapter;

import android.widget.ListAdapter;

import java.util.List;

public interface JSAViewTypeIndexedAdapter extends ListAdapter {
	public List<Integer> getItemViewTypeIds();
}
