package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * d3.merge: the concatenation of lists.
 */
public class Merge {

	private Merge() {}

	/** @return one list of the elements of all the lists, in order */
	public static <E> List<E> merge(final List<List<E>> lists) {
		final ArrayEx<E> merged = new ArrayEx<E>();
		// Elements keep their order within and across lists, and duplicates are kept.
		for (final List<E> list : lists) {
			merged.addAll(list);
		}
		return merged;
	}
}
