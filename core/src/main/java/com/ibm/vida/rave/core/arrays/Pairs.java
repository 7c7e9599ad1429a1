package com.ibm.vida.rave.core.arrays;

/**
 * d3.pairs: the adjacent pairs of the elements.
 */
public class Pairs {

	private Pairs() {}

	/** @return the pairs [array[i-1], array[i]], each an Object[2]; empty when there are fewer than two elements */
	public static Object[] pairs(final Object[] array) {
		// max with 0 keeps an empty array from giving a negative size; 3 elements give 2 pairs.
		final int n = Math.max(0, array.length - 1);
		final Object[] pairs = new Object[n];
		for (int i = 0; i < n; i++) {
			pairs[i] = new Object[] { array[i], array[i + 1] };
		}
		return pairs;
	}
}
