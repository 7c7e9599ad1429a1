package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.Arrays;
import java.util.List;

/**
 * d3.quantile: the R-7 quantile (linear interpolation between closest ranks) of the values, taken
 * in ascending numeric order.
 */
public class Quantile {

	private Quantile() {}

	/**
	 * @param values the values
	 * @param p the quantile, in [0, 1]
	 * @return the quantile, NaN when there are no values
	 */
	public static Number quantile(final List<?> values, final double p) {
		final double[] sorted = new double[values.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = ObjectConverter.toDouble(values.get(i));
		}
		Arrays.sort(sorted);
		if (sorted.length == 0) {
			return Double.NaN;
		}
		// 1-based rank: for 4 values and p = 0.5, H = 2.5, h = 2, giving the midpoint of sorted[1]
		// and sorted[2].
		final double H = (sorted.length - 1) * p + 1;
		final int h = (int) Math.floor(H);
		final double v = sorted[h - 1];
		final double e = H - h;
		// When e is 0 sorted[h] is not read, which matters for p = 1, where h equals the length.
		return e != 0 ? v + e * (sorted[h] - v) : v;
	}
}
