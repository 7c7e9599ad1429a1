package com.ibm.vida.rave.core.internal.collections;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A map that keeps its keys in insertion order.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class OMap<K, V> {
	/**
	 * Keys keep their first-insertion order. Putting an existing key again replaces its value but
	 * keeps its place.
	 */
	private LinkedHashMap<K, V> delegate = new LinkedHashMap<K, V>();
	public void put(K key, V value) {
		delegate.put(key, value);
	}
	public V get(K key) {
		return delegate.get(key);
	}
	public void remove(K key) {
		delegate.remove(key);
	}
	public boolean containsKey(K key) {
		return delegate.containsKey(key);
	}
	public Set<K> keySet() {
		return delegate.keySet();
	}
	/**
	 * Copies every entry of map; keys already present keep their position.
	 */
	public void putAll(OMap<K, V> map) {
		delegate.putAll(map.delegate);
	}
}
