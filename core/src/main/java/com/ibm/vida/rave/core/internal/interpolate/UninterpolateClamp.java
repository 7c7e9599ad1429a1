package com.ibm.vida.rave.core.internal.interpolate;

import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * 
 * @private
 */
public final class UninterpolateClamp implements  InterpolatorFactory<Object> {

	/**
	 * Create a new interpolator
	 * @param a One of the two numeric values to interpolate in the range
	 * @param b The other of the two numeric values to interpolate in the range
	 */
	@Override
	public Interpolator<Object> create(Object a, Object b) {
		final double da=ObjectConverter.toDouble(a);
		final double db=ObjectConverter.toDouble(b);
		// When both ends are equal, the divisor becomes infinity. Any finite x then maps to 0
		// instead of dividing by zero.
		final double db2 = db - da != 0 ? db - da : Double.POSITIVE_INFINITY;
		return new Interpolator<Object>() {

			@Override
			public Object interpolate(double x) {
				// The result is kept within [0, 1]. With da=10 and db=20, x=25 gives 1.5, which is
				// clamped to 1, and x=5 gives -0.5, which becomes 0.
				return Math.max(0,
						Math.min(1, (x - da) / db2));
			}
			
		};
	}

	

	
}
