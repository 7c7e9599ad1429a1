package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * d3.permute: the elements at the given indexes.
 */
public class Permute {

	private Permute() {}

	/** @return the list of <code>array.get(i)</code> for each index i, in the order of the indexes */
	public static <T> ArrayEx<T> permute(final List<T> array, final List<Integer> indexes) {
		final ArrayEx<T> permutes = new ArrayEx<T>();
		for (final Integer index : indexes) {
			// An index outside the list yields null at its position instead of failing.
			permutes.add(index >= 0 && index < array.size() ? array.get(index) : null);
		}
		return permutes;
	}
}
