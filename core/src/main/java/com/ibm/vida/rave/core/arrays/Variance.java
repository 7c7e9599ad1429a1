/*
 * Computes the sample variance of array values in a single pass, using Welford's running mean and
 * sum of squared deviations. NaN values are ignored. With fewer than two usable values it returns
 * Lang.undefined() instead of a number.
 */
package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.internal.math.NumberUtil;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class Variance {

	private Variance() {}
	
	/**
	 * j counts usable values and m is their running mean. s accumulates d times (a minus the new
	 * mean). Worked through [2, 4]: m=2, s=0, then d=2, m=3, s=2, so the result is 2/(2-1)=2.
	 */
	public static Number variance(Object[] array) {
		double s = 0;
		double m = 0;
		int i = -1, j = 0;
		while(++i < array.length) {
			double a = NumberUtil.toNumber(array[i]);
			if(!Double.isNaN(a)) {
				double d = a - m;
				m += d / ++j;
				s += d * (a - m);
			}
		}
		return j > 1 ? s / (j - 1) : Lang.undefined();
	}
	
	/**
	 * Same running algorithm, but each value first passes through valueFunction with the array,
	 * element, index and -1.
	 */
	public static Number variance(Object[] array, ValueFunction<? super Object[],? extends Object> valueFunction) {
		double s = 0;
		double m = 0;
		int i = -1, j = 0;
		double a;
		while(++i < array.length) {
			a = NumberUtil.toNumber(valueFunction.getValue(array, array[i], i, -1));
			if(!Double.isNaN(a)) {
				double d = a - m;
				m += d / ++j;
				s += d * (a - m);
			}
		}
		return j <= 1 || Double.isNaN(j) ? Lang.undefined() : s / (j - 1);
	}

}
