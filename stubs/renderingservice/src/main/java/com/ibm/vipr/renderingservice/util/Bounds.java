/*
 * Stand-in (stubs/) for the rendering-service host API type Bounds: an axis-aligned rectangle
 * given by its left, top, right and bottom edges.
 */
package com.ibm.vipr.renderingservice.util;

public class Bounds {

	private final double left;
	private final double top;
	private final double right;
	private final double bottom;

	public Bounds(final double _left, final double _top, final double _right, final double _bottom) {
		left = _left;
		top = _top;
		right = _right;
		bottom = _bottom;
	}

	/**
	 * @return the rectangle at (x, y) with the given width and height; a null part (e.g. an unset SVG
	 *         attribute x, y, width or height) counts as 0, as in SVG
	 */
	public static Bounds fromXYWH(final Number _x, final Number _y, final Number _width, final Number _height) {
		final double x = orZero(_x);
		final double y = orZero(_y);
		return new Bounds(x, y, x + orZero(_width), y + orZero(_height));
	}

	private static double orZero(final Number _value) {
		return _value == null ? 0 : _value.doubleValue();
	}

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return bottom - top;
	}

	/** @return whether the point lies inside the rectangle or on its edges */
	public boolean containsPointXY(final double _x, final double _y) {
		return _x >= left && _x <= right && _y >= top && _y <= bottom;
	}

	@Override
	public String toString() {
		return "Bounds[left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
	}
}
