/*
 * Stand-in (stubs/) for the rendering-service host API type Point: an IRSPoint value.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSPoint;

public class Point implements IRSPoint {

	private final double x;
	private final double y;

	public Point(final double _x, final double _y) {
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

	@Override
	public String toString() {
		return "(" + NumberUtil.toString(x) + ", " + NumberUtil.toString(y) + ")";
	}
}
