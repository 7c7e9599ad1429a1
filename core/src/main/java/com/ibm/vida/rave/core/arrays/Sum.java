/*
 * Adds up list values as doubles and skips any value that converts to NaN. An empty list, or one
 * holding only NaN values, gives 0. The second overload first maps each element through a value
 * function.
 */
package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

public class Sum {

	private Sum() {}
	
	public static Number sum(final List<?> numbers) {
		
		double s = 0;
		int n = numbers.size();
		for (int i = -1; ++i < n;) {
			final double a = ObjectConverter.toDouble(numbers.get(i));
			if (!Double.isNaN(a)) {
				s += a;
			}
		}
		return s; 
	}
	/**
	 * The function gets the whole list, the element, its index and -1 as group index. Null results
	 * and NaN results are skipped.
	 */
	public static Number sum(final List<?> data, final ValueFunction<List<?>, ? extends Number> valueFunction) {
		
		double s = 0;
		int n = data.size();
		Number a = null;
		for (int i = -1; ++i < n;) {
			if (( a = valueFunction.getValue(data, data.get(i), i, -1)) != null) {
				if (!Double.isNaN(ObjectConverter.asDouble(a))) {
					s += ObjectConverter.asDouble(a);
				}
			}
		}
		return s;
	}

}
