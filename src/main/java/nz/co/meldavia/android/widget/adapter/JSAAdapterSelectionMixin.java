package nz.co.meldavia.android.widget.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

/**
 * Holds the selection state for an adapter. Indices are never negative and never duplicated, so a
 * single selection is just a list of size one.
 */
public class JSAAdapterSelectionMixin {

	/**
	 * Insertion order is kept, so getSelectedIndex returns the first index selected, not the
	 * smallest.
	 */
	protected List<Integer> mSelectedIndices = new ArrayList<Integer>();

	/**
	 * Sets the currently selected adapter index. Use -1 to unselect.
	 * Only one index can be selected.
	 */
	public boolean setSelectedIndex(int selectedIndex) {

		// check for unsupported index
		if (selectedIndex < -1) {
			// no change
			return false;

		// check for no index (and none currently selected)
		} else if (selectedIndex == -1 && mSelectedIndices.size() == 0) {
			// no change
			return false;

		// check for currently selected index
		} else if (mSelectedIndices.size() == 1 && mSelectedIndices.get(0).equals(selectedIndex)) {
			// no change
			return false;
		}

		// change
		mSelectedIndices.clear();
		// With -1, the clear above is the whole change, so an existing selection becomes empty and
		// true is returned.
		if (selectedIndex != -1) {
			mSelectedIndices.add(selectedIndex);
		}
		return true;
	}

	public boolean setSelectedIndices(List<Integer> selectedIndices) {

		// remove unsupported indices
		selectedIndices = JSAArrayUtil.filter(selectedIndices, new JSAFilterUtil.NonNegativeFilterFunction());

		// check for indices in common
		Set<Integer> currentSet = new HashSet<Integer>(mSelectedIndices);
		// Comparing as sets ignores order and duplicates, so [2, 1] over a current [1, 2] returns
		// false and keeps the old order.
		Set<Integer> proposedSet = new LinkedHashSet<Integer>(selectedIndices);		// need to maintain order
		if (currentSet.equals(proposedSet)) {
			// no change
			return false;
		}

		// Built from the set, so duplicates are dropped; [3, 3, 1] stores [3, 1].
		mSelectedIndices = new ArrayList<Integer>(proposedSet);
		return true;
	}

	/**
	 * Sets the item at the given index as being selected
	 * @param index	valid index into the list
	 */
	public boolean selectIndex(int index) {
		// validate index (ignore negative values)
		if (index < 0) {
			return false;
		}
		// modify if needed
		if (!mSelectedIndices.contains(index)) {
			mSelectedIndices.add(index);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the item at the given index as not selected
	 * @param index	valid index into the list
	 */
	public boolean unselectIndex(int index) {
		// modify if needed
		if (!mSelectedIndices.contains(index)) {
			return false;
		} else {
			// indexOf is used so that remove(int) takes a position; remove(index) with an int
			// would drop the element at that position instead of the value.
			mSelectedIndices.remove(mSelectedIndices.indexOf(index));
			return true;
		}
	}

	public boolean clearSelectedIndices() {
		// no change
		if (mSelectedIndices.size() == 0) {
			return false;
		}

		mSelectedIndices.clear();
		return true;
	}

	/**
	 * @return the currently selected index, -1 (default) if nothing is selected
	 */
	public int getSelectedIndex() {
		// With several selected, this gives the earliest one still held.
		return mSelectedIndices.size() == 0 ? -1 : mSelectedIndices.get(0);
	}

	/**
	 * @return a list of currently selected indices, empty if nothing is selected
	 */
	public List<Integer> getSelectedIndices() {
		return new ArrayList<Integer>(mSelectedIndices);
	}

	/**
	 * Calls either {@link #selectIndex(int)} or {@link #unselectIndex(int)} depending on whether
	 * the given index is selected.
	 * @param index	valid index into the list
	 */
	public boolean toggleIndexSelection(int index) {
	    // A negative index is never selected, so it goes to selectIndex, which rejects it and
	    // returns false.
	    return isIndexSelected(index) ? unselectIndex(index) : selectIndex(index);
	}

	/**
	 * @param index	valid index into the list
	 * @return TRUE if the item at the given index is selected
	 */
	public boolean isIndexSelected(int index) {
	    return mSelectedIndices.contains(index);
	}

}
