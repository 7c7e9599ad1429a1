package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * d3.range: arithmetic progressions.
 */
public class Range {

	private Range() {}

	/** @return [0, 1, ..., stop) */
	public static ArrayEx<Number> create(final Object stop) {
		return create(0, stop, 1);
	}

	/** @return [start, start + 1, ..., stop) */
	public static ArrayEx<Number> create(final Object start, final Object stop) {
		return create(start, stop, 1);
	}

	/**
	 * Returns the progression from <code>start</code> by <code>step</code> up to but not including
	 * <code>stop</code>. The values are computed on integers scaled by a power of ten, to avoid
	 * accumulating floating point errors for decimal steps.
	 *
	 * @throws IllegalArgumentException if the range is infinite
	 */
	public static ArrayEx<Number> create(final Object start, final Object stop, final Object step) {
		double a = ObjectConverter.toDouble(start);
		double b = ObjectConverter.toDouble(stop);
		double s = ObjectConverter.toDouble(step);
		// A zero step or an infinite bound makes the count infinite, which is rejected here.
		if (Double.isInfinite((b - a) / s)) {
			throw new IllegalArgumentException("infinite range");
		}
		final ArrayEx<Number> range = new ArrayEx<Number>();
		// With step 0.1, k = 10: start 0, stop 0.3 becomes 0, 3, step 1, giving 0, 0.1, 0.2 after
		// dividing.
		final double k = integerScale(Math.abs(s));
		a *= k;
		b *= k;
		s *= k;
		double j;
		// The step's sign picks the bound test; each value is a + s * i rather than a running sum,
		// so errors do not add up.
		for (int i = 0; s < 0 ? (j = a + s * i) > b : (j = a + s * i) < b; i++) {
			range.add(j / k);
		}
		return range;
	}

	private static double integerScale(final double x) {
		double k = 1;
		double r;
		// An infinite or NaN x makes the remainder NaN, which ends the loop with k unchanged.
		while ((r = (x * k) % 1) != 0 && !Double.isNaN(r)) {
			k *= 10;
		}
		return k;
	}
}
