package com.ibm.vida.rave.core.nativeImpl.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.Map;

/**
 * d3.keys, d3.values and d3.entries: the keys, values and entries of an associative array, in the
 * iteration order of the map.
 */
public final class AssociativeArrays {

	private AssociativeArrays() {
	}

	/** @return the keys of the map */
	public static ArrayEx<String> keys(final Map<String, ?> map) {
		final ArrayEx<String> keys = new ArrayEx<String>();
		// The array takes the map's own iteration order, so a LinkedHashMap gives insertion order
		// and a HashMap gives no fixed order.
		keys.addAll(map.keySet());
		return keys;
	}

	/** @return the values of the map */
	public static ArrayEx<?> values(final Map<String, ?> map) {
		final ArrayEx<Object> values = new ArrayEx<Object>();
		// A new array is built on each call; adding to or removing from it leaves the map as it
		// was.
		values.addAll(map.values());
		return values;
	}

	/** @return the key-value entries of the map */
	public static ArrayEx<Map.Entry<String, ?>> entries(final Map<String, ?> map) {
		final ArrayEx<Map.Entry<String, ?>> entries = new ArrayEx<Map.Entry<String, ?>>();
		entries.addAll(map.entrySet());
		return entries;
	}
}
