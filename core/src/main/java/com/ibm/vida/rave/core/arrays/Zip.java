/*
 * Transposes several lists into rows. Row i holds the i-th element of every list, in argument
 * order. The row count comes from MinMax.min over each list's size, as reported by MIN_FN. For
 * example, zip([1,2,3],[a,b]) gives [[1,a],[2,b]] when that minimum is 2.
 */
package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

public class Zip {

	private Zip() {}
	
	/**
	 * Maps each argument list to its size, so the minimum is taken over list lengths.
	 */
	private static ValueFunction<List<?>, Integer> MIN_FN = new ValueFunction<List<?>, Integer>() {
		@Override
		public Integer getValue(List<?> context, Object data, int index, int groupIndex) {
			List<?> list = (List<?>)data;
			return list.size();
		}
	};
	
	@SuppressWarnings("unchecked")
	public static <T> ArrayEx<ArrayEx<T>> zip(List<T>... objects) {
		final int n = objects.length;
		ArrayEx<ArrayEx<T>> zips = new ArrayEx<ArrayEx<T>>();
		// With no lists there is nothing to size rows by, so an empty result is returned early.
		if (n == 0) {
			return zips;
		}
		
		final int m = (int)ObjectConverter.toDouble(MinMax.min(toArrayEx(objects), MIN_FN));
		
		for (int i = 0; i < m; i++) {
			ArrayEx<T> zip = new ArrayEx<T>(n);
			zips.add(zip);
			for (int j = 0; j < n; j++) {
				// Row i takes element i from every list. This only stays in bounds while i is
				// below each list's size.
				zip.set(j, (T) objects[j].get(i));
			}
		}
		return zips;
	}
	
	/**
	 * Copies the varargs array into a list so it can be passed to MinMax.min.
	 */
	private static List<List<?>> toArrayEx(List<?>[] objects) {
		List<List<?>> retVal = new ArrayEx<List<?>>();
		for (int index=0; index<objects.length; index++) {
			retVal.add(objects[index]);
		}
		return retVal;
	}
}
