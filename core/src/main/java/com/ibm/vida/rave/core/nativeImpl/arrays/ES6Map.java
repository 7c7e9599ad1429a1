package com.ibm.vida.rave.core.nativeImpl.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map with the API of the ECMAScript 6 <code>Map</code>: keys of any type, kept in insertion order.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ES6Map<K, V> {

	/**
	 * LinkedHashMap keeps keys in first-insertion order, so setting an existing key again keeps
	 * its original position.
	 */
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	/**
	 * Instances are made only through create().
	 */
	private ES6Map() {
	}

	/** @return a new empty map */
	public static <K, V> ES6Map<K, V> create() {
		return new ES6Map<K, V>();
	}

	/** @return the value of the key, or null */
	public V get(K key) {
		// Null is returned both for a missing key and for a key mapped to null; use has to tell
		// them apart.
		return map.get(key);
	}

	/** Sets the value of the key; returns the value. */
	public V set(K key, V value) {
		map.put(key, value);
		// Returns the value just set, not the previous value that put returns.
		return value;
	}

	/** @return whether the map has the key */
	public boolean has(K key) {
		return map.containsKey(key);
	}

	/** Removes the key. */
	public void remove(K key) {
		map.remove(key);
	}

	/** @return the number of entries */
	public int size() {
		return map.size();
	}

	/** @return whether the map has no entries */
	public boolean empty() {
		return map.isEmpty();
	}

	/** @return the keys, in insertion order */
	public ArrayEx<K> keys() {
		// Each call copies into a new array, so later changes to the map do not show in it.
		ArrayEx<K> keys = new ArrayEx<K>();
		keys.addAll(map.keySet());
		return keys;
	}

	/** @return the values, in insertion order */
	public ArrayEx<V> values() {
		ArrayEx<V> values = new ArrayEx<V>();
		values.addAll(map.values());
		return values;
	}

	/** @return the entries, in insertion order */
	public ArrayEx<Map.Entry<K, V>> entries() {
		ArrayEx<Map.Entry<K, V>> entries = new ArrayEx<Map.Entry<K, V>>();
		entries.addAll(map.entrySet());
		return entries;
	}
}
