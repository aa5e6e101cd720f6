package nz.co.meldavia.android.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p><code>JSAWeakUtil</code> is a utility class providing helper services to {@link WeakReference} collections.</p>
 * 
 */
@SuppressWarnings("unused")
public class JSAWeakUtil
{
    /**
     * Returns true if the specified collection contains an item equal to the specified item. Note that
     * if a weakly referenced collection item is null, then the item is removed from the collection.
     * @param collection the collection to search
     * @param item the item to search for
     * @return true if found
     */
	public static <T> boolean contains(Collection<WeakReference<T>> collection, T item)
	{
		boolean result = false;
		// Cleared references are removed only until the first match; entries after it stay in the
		// collection.
		for (Iterator<WeakReference<T>> i = collection.iterator(); i.hasNext();)
		{
			WeakReference<T> ref = i.next();
			T itemCheck = ref.get();
			
			// check for garbage collection
			if (itemCheck == null)
			{
				// remove if found
				i.remove();
			}
			// item found
			else if (itemCheck.equals(item))
			{
				result = true;
				// The search stops at the first equal item. Passing a null item never matches,
				// because equals(null) is false.
				break;
			}
		}
		return result;
	}

    /**
     * Removes the specified item from the provided collection, if found.
     * @param collection the collection to operate on
     * @param item the item to remove
     * @return true if an item was removed
     */
	public static <T> boolean remove(Collection<WeakReference<T>> collection, T item)
	{
		boolean changed = false;
		for (Iterator<WeakReference<T>> i = collection.iterator(); i.hasNext();)
		{
			WeakReference<T> ref = i.next();
			T itemCheck = ref.get();
			
			// check for garbage collection
			if (itemCheck == null)
			{
				// remove if found
				i.remove();
			}
			// item found
			else if (itemCheck.equals(item))
			{
				changed = true;
				// Only the first equal reference is removed; any duplicates later in the
				// collection remain.
				i.remove();
				break;
			}
		}
		return changed;
	}

	/**
	 * Returns a new list of all strongly referenced list items. Garbage collected
	 * references are removed from the provided list.
	 * @param list the list to operate on
	 * @return the list of items
	 */
	public static <T> ArrayList<T> strip(List<WeakReference<T>> list)
	{
		ArrayList<T> result = new ArrayList<T>();
		// Unlike contains, this walks the whole list, so every cleared reference is purged.
		for (Iterator<WeakReference<T>> i = list.iterator(); i.hasNext();)
		{
			WeakReference<T> ref = i.next();
			T item = ref.get();
			if (item == null)
			{
				i.remove();
			}
			else
			{
				result.add(item);
			}
		}
		return result;
	}
    
}
