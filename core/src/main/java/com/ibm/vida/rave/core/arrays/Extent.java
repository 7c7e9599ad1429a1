package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * d3.extent: the least and greatest value in natural order, ignoring null and NaN.
 */
public class Extent {

	private Extent() {}

	/** @return [min, max], or [null, null] when there is no value */
	public static List<Object> extent(final Object[] array) {
		return extent(array, null);
	}

	/** @return [min, max] of the function over the elements, or [null, null] when there is no value */
	public static List<Object> extent(final Object[] array, final ValueFunction<Object[], Object> valueFunction) {
		Object min = null;
		Object max = null;
		for (int i = 0; i < array.length; i++) {
			final Object b = valueFunction == null ? array[i] : valueFunction.getValue(array, array[i], i, -1);
			if (MinMax.isOrdered(b)) {
				// The first ordered value sets both bounds, so null means only "no value seen
				// yet".
				if (min == null) {
					min = max = b;
				} else if (Lang.greaterThan(min, b)) {
					min = b;
				} else if (Lang.lessThan(max, b)) {
					max = b;
				}
			}
		}
		return new ArrayEx<Object>(min, max);
	}
}
