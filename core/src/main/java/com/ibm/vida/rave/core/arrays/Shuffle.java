package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.math.Random;

import java.util.List;

/**
 * d3.shuffle: a Fisher-Yates shuffle, in place.
 */
public class Shuffle {

	private Shuffle() {}

	/** Shuffles the whole list; returns it. */
	public static <T> List<T> shuffle(final List<T> array) {
		return shuffle(array, 0, array.size());
	}

	/** Shuffles the list from <code>start</code> to its end; returns it. */
	public static <T> List<T> shuffle(final List<T> array, final int start) {
		return shuffle(array, start, array.size());
	}

	/** Shuffles the list between <code>start</code> (inclusive) and <code>end</code> (exclusive); returns it. */
	public static <T> List<T> shuffle(final List<T> array, final int start, final int end) {
		// m is the number of elements in the range not yet placed. If start >= end, m <= 0 and the
		// list is left unchanged.
		int m = end - start;
		while (m > 0) {
			// The product uses m before the decrement. For a random value in [0, 1), i lies in
			// 0..m after the decrement, so the element at m + start may swap with itself.
			final int i = (int) (Random.INSTANCE.randomizer().randomize() * m--);
			final T t = array.get(m + start);
			array.set(m + start, array.get(i + start));
			array.set(i + start, t);
		}
		return array;
	}
}
