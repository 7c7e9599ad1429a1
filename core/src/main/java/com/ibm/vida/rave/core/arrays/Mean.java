package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.internal.math.NumberUtil;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * d3.mean: the mean of the numeric values, ignoring null and NaN.
 */
public class Mean {

	private Mean() {}

	/** @return the mean, or null when there is no numeric value */
	public static Number mean(final Object[] array) {
		return mean(array, null);
	}

	/** @return the mean of the function over the elements, or null when there is no numeric value */
	public static Number mean(final Object[] array, final ValueFunction<? super Object[], ? extends Object> valueFunction) {
		double s = 0;
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			// Values whose number is NaN are skipped and not counted, so [1, NaN, 5] gives 3.
			final double a = NumberUtil.toNumber(valueFunction == null ? array[i] : valueFunction.getValue(array, array[i], i, -1));
			if (!Double.isNaN(a)) {
				s += a;
				j++;
			}
		}
		// With no numeric value the result is null, not the NaN of 0 / 0.
		return j > 0 ? Double.valueOf(s / j) : null;
	}
}
