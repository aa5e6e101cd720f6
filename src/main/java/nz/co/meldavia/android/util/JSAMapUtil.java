package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSAMapUtil {
	
	/**
	 * Convenience method to perform the boilerplate code required to go from a {@link Map} to a {@link HashMap}.
	 * 
	 * @param other The map to be converted to a {@link HashMap}.
	 * @return The {@link HashMap} containing the contents of {@code other}.
	 */
	public static <S, T> HashMap<S, T> toHashMap(Map<S, T> other) {
		// A map that is already a HashMap is returned as is, not copied, so later changes through
		// either reference are seen by both. A null input gives null.
		return other == null ? null : other instanceof HashMap ? (HashMap<S, T>) other : new HashMap<S, T>(other);
	}
	
	/**
	 * Return {@link Map} that applies {@code mapValueFunction} to the keys of {@code keys}.
	 * 
	 * @param keys The keys to apply {@code mapValueFunction} to.
	 * @param mapValueFunction The {@link MapValueFunction} that maps keys to values.
	 * @return A {@link HashMap} containing keys mapped to values.
	 */
	public static <S, T> HashMap<S, T> mapKeys(Collection<? extends S> keys, MapValueFunction<S, T> mapValueFunction) {
		if (keys == null) {
			throw new IllegalArgumentException("keys cannot be null");
		}
		if (mapValueFunction == null) {
			throw new IllegalArgumentException("function cannot be null");
		}
		
		HashMap<S, T> map = new HashMap<S, T>();
		
		// If several keys are equal, the later key's value replaces the earlier one.
		for (S key : keys) {
			map.put(key, mapValueFunction.getValue(key));
		}
		
		return map;
	}
	
	/**
	 * Return {@link Map} that applies {@code mapKeyFunction} to the values of {@code values}.
	 */
	public static <S, T> HashMap<S, T> mapValues(Collection<? extends T> values, MapKeyFunction<S, T> mapKeyFunction) {
		if (values == null) {
			throw new IllegalArgumentException("values cannot be null");
		}
		if (mapKeyFunction == null) {
			throw new IllegalArgumentException("function cannot be null");
		}
		
		HashMap<S, T> map = new HashMap<S, T>();
		
		// If two values map to the same key, the value later in iteration order wins and the
		// earlier one is dropped.
		for (T value : values) {
			map.put(mapKeyFunction.getKey(value), value);
		}
		
		return map;
	}
	
	public interface MapValueFunction<S, T> {
		
		public T getValue(S s);
	}
	
	public interface MapKeyFunction<S, T> {
		
		public S getKey(T t);
	}
	
	/**
	 * Replaces the key's own equals and hashCode inside ProxyHashMap. Keys that are equal under
	 * equals must return the same hashCode.
	 */
	public interface ProxyHashFunction<K> {
		
		public boolean equals(K k1, K k2);
		
		public int hashCode(K k);
	}
	
	/**
	 * Class that provides a proxy for introducing a new {@link HashMap} for a key class that does not have a good {@code hashCode()} implementation or doesn't have a good
	 * {@code equals(Object)} implementation.
	 * 
	 */
	public static class ProxyHashMap<K, V> {
		
		private final HashMap<ProxyHashItem<K>, V> mBackingMap;
		private final ProxyHashFunction<K> mFunction;
		
		public ProxyHashMap(ProxyHashFunction<K> function) {
			if (function == null) {
				throw new IllegalArgumentException();
			}
			
			mBackingMap = new HashMap<ProxyHashItem<K>, V>();
			mFunction = function;
		}
		
		public boolean containsKey(K k) {
			return mBackingMap.containsKey(new ProxyHashItem<K>(mFunction, k));
		}
		
		public V get(K k) {
			return mBackingMap.get(new ProxyHashItem<K>(mFunction, k));
		}
		
		public V put(K k, V v) {
			return mBackingMap.put(new ProxyHashItem<K>(mFunction, k), v);
		}
		
		/**
		 * This returns a mapped copy of the key set, so changes to it do not reach the backing
		 * map.
		 */
		public Collection<K> keyCollection() {
			Set<ProxyHashItem<K>> keys = mBackingMap.keySet();
			
			return JSAArrayUtil.map(keys, new JSAArrayUtil.MapFunction<ProxyHashItem<K>, K>() {
				
				@Override
				public K map(ProxyHashItem<K> proxyHashItem) {
					return proxyHashItem.mKey;
				}
			});
		}
	}
	
	/**
	 * Internal class used for {@link ProxyHashMap}.
	 * 
	 */
	private static final class ProxyHashItem<K> {
		
		private final ProxyHashFunction<K> mFunction;
		private final K mKey;
		
		public ProxyHashItem(ProxyHashFunction<K> function, K key) {
			mFunction = function;
			mKey = key;
		}
		
		/**
		 * {@inheritDoc}<br/>
		 */
		@Override
		public int hashCode() {
			return mFunction.hashCode(mKey);
		}
		
		/**
		 * {@inheritDoc}<br/>
		 */
		@Override
		public boolean equals(Object o) {
			boolean result;
			
			if (o == null) {
				result = false;
			} else {
				ProxyHashItem<K> other = (ProxyHashItem<K>) o;
				
				result = mFunction.equals(mKey, other.mKey);
			}
			
			return result;
		}
	}
	
	/**
	 * A LinkedHashMap that evicts its eldest entry whenever a put takes its size above
	 * mMaxCapacity. With accessOrder true, "eldest" means least recently accessed, which gives LRU
	 * behavior.
	 */
	public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V> {
		
		private static final long serialVersionUID = 5483099022617807900L;
		
		protected int mMaxCapacity;
		
		public FixedLengthMap(int maxCapacity) {
			super(0, 0.75F, false);
			
			mMaxCapacity = maxCapacity;
		}
		
		public FixedLengthMap(int maxCapacity, Map<K, V> inputMap) {
			super(0, 0.75F, false);
			
			if (inputMap == null) {
				throw new IllegalArgumentException();
			}
			
			mMaxCapacity = maxCapacity;
			
			// removeEldestEntry is already active during putAll. An input larger than maxCapacity
			// keeps only its last maxCapacity entries in iteration order.
			putAll(inputMap);
		}
		
		public FixedLengthMap(int maxCapacity, boolean accessOrder) {
			super(0, 0.75F, accessOrder);
			
			mMaxCapacity = maxCapacity;
		}
		
		public FixedLengthMap(int maxCapacity, boolean accessOrder, Map<K, V> inputMap) {
			super(0, 0.75F, accessOrder);
			
			if (inputMap == null) {
				throw new IllegalArgumentException();
			}
			
			mMaxCapacity = maxCapacity;
			
			putAll(inputMap);
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// This is checked after each insertion, so at most one entry is removed per put.
			// Lowering mMaxCapacity later does not shrink the map until the next puts.
			return size() > mMaxCapacity;
		}
	}
}
