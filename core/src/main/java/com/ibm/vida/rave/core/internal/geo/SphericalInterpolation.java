/*
 * Builds an interpolator that maps a fraction to a point in degrees along the great-circle arc
 * between two [longitude, latitude] points.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public final class SphericalInterpolation {
	public static Interpolator<double[]> newInterpolator(final double[] source, final double[] target) {
		final double
		x0 = source[0] * 0.017453292519943295, y0 = source[1] * 0.017453292519943295,
		x1 = target[0] * 0.017453292519943295, y1 = target[1] * 0.017453292519943295,
		cy0 = Math.cos(y0), sy0 = Math.sin(y0),
		cy1 = Math.cos(y1), sy1 = Math.sin(y1),

        kx0 = cy0 * Math.cos(x0), ky0 = cy0 * Math.sin(x0),
        kx1 = cy1 * Math.cos(x1), ky1 = cy1 * Math.sin(x1),

        d = 2 * Math.asin(Math.sqrt(Trigonometry.haversin(y1 - y0) + cy0 * cy1 * Trigonometry.haversin(x1 - x0))),
        k = 1 / Math.sin(d);

        // Interpolate along the great arc between the two points based on the fraction provided
        return ObjectConverter.toBoolean(d)
            ? new Interpolator<double[]>() {
    			@Override
    			public double[] interpolate(double f0) {
    				// B = sin(f·d)/sin d and A = sin((1-f)·d)/sin d, and B is evaluated first, so
    				// f1 already holds f·d when A is computed; from [0, 0] to [90, 0], f = 0.5
    				// gives A = B ≈ 0.707 and the result [45, 0].
    				double f1 = f0;
                    double B = Math.sin(f1 *= d) * k, A = Math.sin(d - f1) * k,
                        x = A * kx0 + B * kx1,
                        y = A * ky0 + B * ky1,
                        z = A * sy0 + B * sy1;
                    return new double[] {Math.atan2(y, x) * 57.29577951308232, Math.atan2(z, Math.sqrt(x * x + y * y)) * 57.29577951308232};
    			}
            	
            }
        	: new Interpolator<double[]>() {
				// Chosen when ObjectConverter.toBoolean(d) is false; every fraction yields the
				// source point.
				@Override
				public double[] interpolate(double t) {
					return new double[] {x0 * 57.29577951308232, y0 * 57.29577951308232};
				}
        	};	
	}
}
