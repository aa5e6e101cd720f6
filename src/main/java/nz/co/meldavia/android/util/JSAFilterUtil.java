/*
 * Supplies small ready-made callbacks for JSAArrayUtil. The map functions turn each item into a
 * string, into a number, or into a field of a map, tuple or triple. The find and index-of matchers
 * compare one map entry against a fixed value, and the filter predicates test collection
 * membership, sign or nullness. Each instance either holds no state or holds final values fixed in
 * its constructor, so one instance can be reused across calls.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

public class JSAFilterUtil
{
	/**
	 * Calls toString directly, so a null item throws NullPointerException; the log variant below
	 * returns the text null instead.
	 */
	public static final class ObjectToStringMapFunction<T> implements JSAArrayUtil.MapFunction<T, String>
	{
		public String map(T _item)
		{
			return _item.toString();
		}
	}

	public static final class ObjectToLogStringMapFunction<T> implements JSAArrayUtil.MapFunction<T, String>
	{
		public String map(T _item)
		{
			return _item == null ? "null" : _item.toString();
		}
	}

	public static final class StringToDoubleMapFunction implements JSAArrayUtil.MapFunction<String, Double>
	{
		public Double map(String _item)
		{
			// Text that does not parse, such as "abc", throws NumberFormatException out of map.
			return Double.parseDouble(_item);
		}
	}

	public static final class StringToIntegerMapFunction implements JSAArrayUtil.MapFunction<String, Integer>
	{
		public Integer map(String _item)
		{
			// Only whole decimal numbers parse; "12.5" throws NumberFormatException.
			return Integer.parseInt(_item);
		}
	}

	public static final class MapItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<Map<S, T>, T>
	{
		private final S mKey;

		public MapItemMapFunction(S _key)
		{
			mKey = _key;
		}

		public T map(Map<S, T> _item)
		{
			// For the usual Map types this is null when the map has no entry for the key.
			return _item.get(mKey);
		}
	}

	public static final class MapItemFindFunction<S, T> implements JSAArrayUtil.FindFunction<Map<S, T>>
	{
		private final S mKey;
		private final T mValue;

		public MapItemFindFunction(S _key, T _value)
		{
			mKey = _key;
			mValue = _value;
		}

		public boolean matches(Map<S, T> _item)
		{
			// equals is called on the looked-up value, so every map passed in needs a non-null
			// value under the key; the match is by equals, not identity.
			return _item.get(mKey).equals(mValue);
		}
	}

	public static final class MapItemIndexOfFunction<S, T> implements JSAArrayUtil.IndexOfFunction<Map<S, T>>
	{
		private final S mKey;
		private final T mValue;

		public MapItemIndexOfFunction(S _key, T _value)
		{
			mKey = _key;
			mValue = _value;
		}

		public boolean matches(Map<S, T> _item)
		{
			// Same test as MapItemFindFunction, typed for index-of searches.
			return _item.get(mKey).equals(mValue);
		}
	}

	public static class FirstTupleItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<JSATuple<S, T>, S>
	{
		public S map(JSATuple<S, T> _item)
		{
			return _item.getA();
		}
	}

	public static class SecondTupleItemMapFunction<S, T> implements JSAArrayUtil.MapFunction<JSATuple<S, T>, T>
	{
		public T map(JSATuple<S, T> _item)
		{
			return _item.getB();
		}
	}

	public static class FirstTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, S>
	{
		public S map(JSATriple<S, T, U> _item)
		{
			return _item.getA();
		}
	}

	public static class SecondTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, T>
	{
		public T map(JSATriple<S, T, U> _item)
		{
			return _item.getB();
		}
	}

	public static class ThirdTripleItemMapFunction<S, T, U> implements JSAArrayUtil.MapFunction<JSATriple<S, T, U>, U>
	{
		public U map(JSATriple<S, T, U> _item)
		{
			return _item.getC();
		}
	}

	public static class ExcludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T>
	{
		private final Collection<T> mItems;

		public ExcludeFilterFunction(Collection<T> _items)
		{
			if (_items == null)
			{
				throw new IllegalArgumentException();
			}

			// The collection is kept by reference, so later additions to it change what filter
			// returns.
			mItems = _items;
		}

		public boolean filter(T _item)
		{
			// Returns true for items not in the collection; with an empty collection every item
			// gives true.
			return !mItems.contains(_item);
		}
	}

	public static class IncludeFilterFunction<T> implements JSAArrayUtil.FilterFunction<T>
	{
		private final Collection<T> mItems;

		public IncludeFilterFunction(Collection<T> _items)
		{
			if (_items == null)
			{
				throw new IllegalArgumentException();
			}

			mItems = _items;
		}

		public boolean filter(T _item)
		{
			return mItems.contains(_item);
		}
	}

	public static class NonNegativeFilterFunction<T extends Number> implements JSAArrayUtil.FilterFunction<T>
	{
		public boolean filter(T _item)
		{
			// True only for non-null values whose double value is above 0, so 0, -1.5 and null all
			// give false.
			return _item != null && _item.doubleValue() > 0;
		}
	}

	public static class NonNullFilterFunction<T> implements JSAArrayUtil.FilterFunction<T>
	{
		public boolean filter(T _item)
		{
			return _item != null;
		}
	}

}
