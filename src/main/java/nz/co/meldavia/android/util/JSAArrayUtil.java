/*
 * Static helpers over arrays and collections. Array overloads wrap the array with Arrays.asList
 * and defer to the collection versions. add, filterInPlace and removeDuplicatesInPlace modify the
 * list passed in, and trim returns its input unchanged when it is already short enough. contains
 * and getLongestCommonPrefix compare through JSAObjectUtil.equals, which handles nulls and
 * compares arrays by content. removeDuplicatesInPlace uses the elements' own equals through
 * indexOf.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Array and list helpers: map, filter, join, conversions between arrays, lists and primitives.
 */
public class JSAArrayUtil {

	public interface MapFunction<S, T> {
		T map(S item);
	}

	public interface MapIndexedFunction<S, T> {
		T map(S item, int index);
	}

	public interface FilterFunction<T> {
		boolean filter(T item);
	}

	public interface FindFunction<T> {
		boolean matches(T item);
	}

	public interface IndexOfFunction<T> {
		boolean matches(T item);
	}

	public interface GenerationFunction<T> {
		T generate(int index);
	}

	public static <T> List<T> add(List<T> list, T item, int index, int count) {
		// Inserts count copies of the same item reference at index and shifts later elements
		// right. For example, [a,b] with x at index 1 and count 2 gives [a,x,x,b]. An index
		// outside 0..size throws.
		list.addAll(index, Collections.nCopies(count, item));
		return list;
	}

	public static <T> T[] clone(T[] array, Class<T> type) {
		// Shallow copy: both arrays hold the same element references.
		return Arrays.copyOf(array, array.length);
	}

	public static boolean contains(int[] array, int value) {
		for (int item : array) {
			if (item == value) return true;
		}
		return false;
	}

	public static boolean contains(long[] array, long value) {
		for (long item : array) {
			if (item == value) return true;
		}
		return false;
	}

	/**
	 * With JSAObjectUtil.equals, a null value matches a null item and array elements match by
	 * content.
	 */
	public static <T> boolean contains(T[] array, T value) {
		for (T item : array) {
			if (JSAObjectUtil.equals(item, value)) return true;
		}
		return false;
	}

	public static <T> List<T> filter(T[] array, FilterFunction<? super T> function) {
		// Arrays.asList wraps the array without copying it; the returned list is still newly
		// built.
		return filter(Arrays.asList(array), function);
	}

	public static <T> List<T> filter(Collection<? extends T> collection, FilterFunction<? super T> function) {
		List<T> result = new ArrayList<T>();
		for (T item : collection) {
			if (function.filter(item)) result.add(item);
		}
		return result;
	}

	public static <T> void filterInPlace(List<T> list, FilterFunction<? super T> function) {
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			// Removing through the iterator avoids changing the list during its own traversal; the
			// list must support remove, so a fixed-size Arrays.asList list throws.
			if (!function.filter(it.next())) it.remove();
		}
	}

	public static Integer[] fromPrimitive(int[] array) {
		Integer[] result = new Integer[array.length];
		for (int i = 0; i < array.length; i++) result[i] = array[i];
		return result;
	}

	public static <T> List<T> generate(int count, GenerationFunction<T> function) {
		List<T> result = new ArrayList<T>(count);
		for (int i = 0; i < count; i++) result.add(function.generate(i));
		return result;
	}

	public static <T> List<T> getLongestCommonPrefix(List<? extends T> a, List<? extends T> b) {
		List<T> result = new ArrayList<T>();
		// Stops at the first unequal pair or at the end of the shorter list: [1,2,3] and [1,2,4]
		// give [1,2].
		for (int i = 0; i < Math.min(a.size(), b.size()) && JSAObjectUtil.equals(a.get(i), b.get(i)); i++) {
			result.add(a.get(i));
		}
		return result;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static String join(Object[] array, String separator) {
		return join(Arrays.asList(array), separator);
	}

	public static <T> String join(T[] array, String separator, MapFunction<? super T, String> function) {
		return join(map(Arrays.asList(array), function), separator);
	}

	public static String join(Collection<?> collection, String separator) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : collection) {
			// The separator goes before every item but the first. String.valueOf turns null into
			// "null", so [a,null] with "," gives "a,null".
			if (!first) builder.append(separator);
			builder.append(String.valueOf(item));
			first = false;
		}
		return builder.toString();
	}

	public static <S, T> ArrayList<T> map(S[] array, MapFunction<? super S, T> function) {
		return map(Arrays.asList(array), function);
	}

	public static <S, T> ArrayList<T> map(Collection<? extends S> collection, MapFunction<? super S, T> function) {
		ArrayList<T> result = new ArrayList<T>(collection.size());
		for (S item : collection) result.add(function.map(item));
		return result;
	}

	public static <S, T> ArrayList<T> map(S[] array, MapIndexedFunction<? super S, T> function) {
		return map(Arrays.asList(array), function);
	}

	public static <S, T> ArrayList<T> map(Collection<? extends S> collection, MapIndexedFunction<? super S, T> function) {
		ArrayList<T> result = new ArrayList<T>(collection.size());
		int index = 0;
		// The index follows the collection's iteration order and starts at 0.
		for (S item : collection) result.add(function.map(item, index++));
		return result;
	}

	public static <S, T> T[] mapToArray(S[] array, MapFunction<? super S, T> function, Class<T> type) {
		return toArray(map(array, function), type);
	}

	public static <S, T> T[] mapToArray(Collection<? extends S> collection, MapFunction<? super S, T> function, Class<T> type) {
		return toArray(map(collection, function), type);
	}

	public static <T> void removeDuplicatesInPlace(List<T> list, boolean keepLast) {
		List<T> kept = new ArrayList<T>();
		for (T item : list) {
			// One indexOf scan per element makes this quadratic in the list's size.
			int index = kept.indexOf(item);
			if (index < 0) {
				kept.add(item);
			}
			else if (keepLast) {
				kept.remove(index);
				kept.add(item);
			}
		}
		list.clear();
		list.addAll(kept);
	}

	public static <T> T[] reverse(T[] array, Class<T> type) {
		List<T> list = toArrayList(array);
		Collections.reverse(list);
		return toArray(list, type);
	}

	public static <T> List<T> subList(List<T> list, int start, int end) {
		return new ArrayList<T>(list.subList(start, end));
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<?> collection, Class<T> type) {
		// An array of exactly the collection's size is filled. An element that is not an instance
		// of type throws ArrayStoreException.
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	public static <T> ArrayList<T> toArrayList(T[] array) {
		return new ArrayList<T>(Arrays.asList(array));
	}

	public static boolean[] toPrimitiveBoolean(Collection<Boolean> collection) {
		boolean[] result = new boolean[collection.size()];
		int i = 0;
		// Unboxing a null element throws NullPointerException; the same holds for toPrimitiveInt.
		for (Boolean item : collection) result[i++] = item;
		return result;
	}

	public static int[] toPrimitiveInt(Collection<Integer> collection) {
		int[] result = new int[collection.size()];
		int i = 0;
		for (Integer item : collection) result[i++] = item;
		return result;
	}

	public static <T> List<T> trim(List<T> list, int max) {
		// Returns the same list when it already has at most max items; otherwise returns a new
		// list with the first max items.
		return list.size() <= max ? list : new ArrayList<T>(list.subList(0, max));
	}
}
