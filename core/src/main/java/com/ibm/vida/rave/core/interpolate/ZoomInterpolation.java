package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.geom.Point3;

/**
 * d3.interpolateZoom: interpolates between two views (center x, center y, width z) along the smooth zoom and
 * pan path of van Wijk and Nuij, "Smooth and efficient zooming and panning".
 */
public final class ZoomInterpolation implements InterpolatorFactory<Point3> {

	public static final ZoomInterpolation INSTANCE = new ZoomInterpolation();

	/**
	 * RHO2 and RHO4 are RHO squared and RHO to the fourth power.
	 */
	private static final double RHO = Math.sqrt(2), RHO2 = 2, RHO4 = 4;

	private ZoomInterpolation() {
	}

	@Override
	public Interpolator<Point3> create(Point3 p0, Point3 p1) {
		final double ux0 = p0.getX(), uy0 = p0.getY(), w0 = p0.getZ();
		final double ux1 = p1.getX(), uy1 = p1.getY(), w1 = p1.getZ();
		final double dx = ux1 - ux0, dy = uy1 - uy0, d2 = dx * dx + dy * dy, d1 = Math.sqrt(d2);
		// With equal centres d1 is 0, so b0 and b1 become infinite or NaN and dr is NaN. The path
		// flag below catches this.
		final double b0 = (w1 * w1 - w0 * w0 + RHO4 * d2) / (2 * w0 * RHO2 * d1);
		final double b1 = (w1 * w1 - w0 * w0 - RHO4 * d2) / (2 * w1 * RHO2 * d1);
		final double r0 = Math.log(Math.sqrt(b0 * b0 + 1) - b0);
		final double r1 = Math.log(Math.sqrt(b1 * b1 + 1) - b1);
		final double dr = r1 - r0;
		// no usable path (e.g. the same center): zoom straight in or out
		final boolean path = dr != 0 && !Double.isNaN(dr);
		// s runs from 0 to S as t runs from 0 to 1. In the straight zoom the width is
		// w0·(w1/w0)^t, so 100 to 400 at t = 0.5 gives 200.
		final double S = (path ? dr : Math.log(w1 / w0)) / RHO;
		return new Interpolator<Point3>() {
			@Override
			public Point3 interpolate(double t) {
				final double s = t * S;
				if (path) {
					final double coshr0 = Math.cosh(r0);
					final double u = w0 / (RHO2 * d1) * (coshr0 * Math.tanh(RHO * s + r0) - Math.sinh(r0));
					return new Point3(ux0 + u * dx, uy0 + u * dy, w0 * coshr0 / Math.cosh(RHO * s + r0));
				}
				return new Point3(ux0 + t * dx, uy0 + t * dy, w0 * Math.exp(RHO * s));
			}
		};
	}
}
