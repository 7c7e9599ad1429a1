package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * d3.interpolateRound: interpolates two numbers and rounds the result to the nearest integer (as a Double).
 */
public final class RoundInterpolation implements InterpolatorFactory<Object> {

	public static final RoundInterpolation INSTANCE = new RoundInterpolation();

	private RoundInterpolation() {
	}

	@Override
	public Interpolator<Object> create(Object a, Object b) {
		final double da = ObjectConverter.toDouble(a);
		final double db = ObjectConverter.toDouble(b) - da;
		return new Interpolator<Object>() {
			@Override
			public Object interpolate(double t) {
				// Math.round rounds halves up. For example, 0 to 3 at t = 0.5 gives 1.5, which
				// becomes 2.0.
				return Double.valueOf(Math.round(da + db * t));
			}
		};
	}
}
