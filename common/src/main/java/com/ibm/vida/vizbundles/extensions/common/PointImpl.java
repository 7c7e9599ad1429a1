/*
 * Holds an x, y pair fixed at construction, and the getters return them unchanged.
 */
package com.ibm.vida.vizbundles.extensions.common;

/** An immutable point. */
public class PointImpl implements IPoint {

	private final double x;
	private final double y;

	public PointImpl(double _x, double _y) {
		x = _x;
		y = _y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}
}
