package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.util.Comparator;

/**
 * The natural order comparators d3.ascending and d3.descending: strings compare as strings, other
 * values as numbers; values that cannot be ordered (NaN) compare as equal.
 */
public class Sort {

	private Sort() {}

	public static final Comparator<Object> ascending = new Comparator<Object>() {
		@Override
		public int compare(Object a, Object b) {
			// Any pair that is neither less nor greater compares as 0. This includes NaN.
			return Lang.lessThan(a, b) ? -1 : Lang.greaterThan(a, b) ? 1 : 0;
		}
	};

	public static final Comparator<Object> descending = new Comparator<Object>() {
		@Override
		public int compare(Object a, Object b) {
			// Swapping the arguments reverses the order, and pairs that tie in ascending still
			// give 0.
			return ascending.compare(b, a);
		}
	};
}
