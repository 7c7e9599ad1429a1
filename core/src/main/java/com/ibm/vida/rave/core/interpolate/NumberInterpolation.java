/*
 * Builds interpolators that convert both ends to doubles once, up front, and return a new Double
 * for each t. The type-based picker, string, and transform interpolation all use it for their
 * numbers.
 */
package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * d3.interpolateNumber: interpolates two numbers, giving Double values.
 */
public final class NumberInterpolation implements InterpolatorFactory<Object> {

	public static final NumberInterpolation INSTANCE = new NumberInterpolation();

	private NumberInterpolation() {
	}

	@Override
	public Interpolator<Object> create(Object a, Object b) {
		final double da = ObjectConverter.toDouble(a);
		final double db = ObjectConverter.toDouble(b);
		return new Interpolator<Object>() {
			@Override
			public Object interpolate(double t) {
				// Weighting both ends gives exactly db at t = 1 for finite ends; for example, 2
				// and 6 at t = 0.25 give 1.5 + 1.5 = 3.0.
				return Double.valueOf(da * (1 - t) + db * t);
			}
		};
	}
}
