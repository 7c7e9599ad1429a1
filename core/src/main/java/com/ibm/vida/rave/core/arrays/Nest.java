package com.ibm.vida.rave.core.arrays;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * d3.nest: groups elements into a tree of entries, one level per key function.
 */
public class Nest {

	/**
	 * Gives the key of an element; elements are grouped by the string of their keys.
	 */
	@FunctionClass("getKey")
	public interface KeyFunction {
		Object getKey(Object d);
	}

	private final ArrayEx<KeyFunction> keys = new ArrayEx<KeyFunction>();

	/** Adds a level of grouping by the key function; returns this nest. */
	public Nest key(final KeyFunction keyFunction) {
		keys.add(keyFunction);
		return this;
	}

	/**
	 * Groups the elements by the key functions, in order. Each level is a list of entries, in the order in
	 * which their keys first occur; the values of an entry of the last level are the list of its elements.
	 *
	 * @param array the elements
	 * @return the entries
	 */
	public ArrayEx<Entry> entries(final List<?> array) {
		return entries(array, 0);
	}

	private ArrayEx<Entry> entries(final List<?> array, final int depth) {
		// depth indexes the key functions; level 0 uses the first key added.
		final KeyFunction key = keys.get(depth);
		// A LinkedHashMap keeps groups in the order their keys first occur.
		final Map<String, ArrayEx<Object>> groups = new LinkedHashMap<String, ArrayEx<Object>>();
		for (final Object d : array) {
			// Keys are compared by their string form, so keys with the same string share a group.
			final String k = ObjectConverter.toString(key.getKey(d));
			ArrayEx<Object> group = groups.get(k);
			if (group == null) {
				groups.put(k, group = new ArrayEx<Object>());
			}
			group.add(d);
		}
		final ArrayEx<Entry> result = new ArrayEx<Entry>();
		for (final Map.Entry<String, ArrayEx<Object>> group : groups.entrySet()) {
			// Levels recurse until the last key; only there are the values the elements
			// themselves.
			final Object values = depth + 1 < keys.size() ? entries(group.getValue(), depth + 1) : group.getValue();
			result.add(new Entry(group.getKey(), values));
		}
		return result;
	}
}

