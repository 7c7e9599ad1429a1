package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * d3.min and d3.max: the least and greatest value in natural order, ignoring null and NaN.
 */
public class MinMax {

	private MinMax() {}

	/** @return the least value, or null when there is none */
	public static Object min(final List<?> numbers) {
		return find(numbers, null, false);
	}

	/** @return the least value of the function over the elements, or null when there is none */
	public static Object min(final List<?> data, final ValueFunction<List<?>, ? extends Object> valueFunction) {
		return find(data, valueFunction, false);
	}

	/** @return the greatest value, or null when there is none */
	public static Object max(final List<?> numbers) {
		return find(numbers, null, true);
	}

	/** @return the greatest value of the function over the elements, or null when there is none */
	public static Object max(final List<?> data, final ValueFunction<List<?>, ? extends Object> valueFunction) {
		return find(data, valueFunction, true);
	}

	/**
	 * Shared by min and max; null in a stays the answer when no value is ordered.
	 */
	private static Object find(final List<?> data, final ValueFunction<List<?>, ? extends Object> valueFunction, final boolean max) {
		Object a = null;
		final int n = data.size();
		for (int i = 0; i < n; i++) {
			final Object b = valueFunction == null ? data.get(i) : valueFunction.getValue(data, data.get(i), i, -1);
			// The strict comparison keeps the first of several equal extremes.
			if (isOrdered(b) && (a == null || (max ? Lang.greaterThan(b, a) : Lang.lessThan(b, a)))) {
				a = b;
			}
		}
		return a;
	}

	/** Whether the value takes part in comparisons: not null, and not NaN (<code>b &gt;= b</code>). */
	static boolean isOrdered(final Object b) {
		// NaN fails every comparison, even with itself, so b >= b is false only for NaN.
		return b != null && Lang.greaterThanOrEqual(b, b);
	}
}
