package nz.co.meldavia.android.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A FIFO set with a defined max capacity. If the set increases beyond its max capacity it will automatically remove the first element.
 *
 */
public class JSASetUtil {

	/**
	 * Evicts in insertion order. With a capacity of 2, adding a, b, c leaves {b, c}. Re-adding an
	 * element already present returns false and does not move it to the newest position.
	 */
	public static class FixedLengthSet<E> extends LinkedHashSet<E> {

		private static final long serialVersionUID = -2452932917670243595L;
		protected final int mMaxCapacity;

		public FixedLengthSet(int maxCapacity) {
			mMaxCapacity = maxCapacity;
		}

		@Override
		public boolean add(E object) {
			boolean added = super.add(object);

			if (!added) {
				return false;
			}

			// if necessary, remove elements to maintain the max size
			if (size() > mMaxCapacity) {
				Iterator<E> iterator = this.iterator();

				if (iterator.hasNext()) {
					E item = iterator.next();
					remove(item);
				}
			}

			return true;
		}
	}

}
