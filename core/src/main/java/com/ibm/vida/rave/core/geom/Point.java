package com.ibm.vida.rave.core.geom;

/**
 * A 2D point (x, y), e.g. a translation, a center or a size given as a point.
 */
public class Point
{
	private double x;
	private double y;

	/**
	 * A point made with no arguments is the origin (0, 0).
	 */
	public Point()
	{
		this(0, 0);
	}

	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y = y;
	}
}
