package com.ibm.vida.rave.core.geom;

/**
 * A rectangle: top left corner (x, y) and size, e.g. a bounding box.
 */
public class RaveRect
{
	public double x;
	public double y;
	public double width;
	public double height;

	public RaveRect(double x, double y, double width, double height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}

	/**
	 * @return true if this rectangle and the given one overlap or touch (so that a zero-width or zero-height box, like a straight line's, can be hit)
	 */
	public boolean intersects(RectStruct r)
	{
		// The edges are inclusive, so rectangles that only share an edge count as intersecting.
		// Example: this (0, 0, 10, 10) and r (10, 5, 4, 4) give 10 <= 10 and 0 <= 14, so the
		// result is true.
		return r.x <= x + width && x <= r.x + r.width && r.y <= y + height && y <= r.y + r.height;
	}
}
