package com.ibm.vida.rave.core.geom;

/**
 * A line segment between the points a and b; either end may be unset (null).
 */
public class Line
{
	/**
	 * The endpoints are stored by reference, so later changes to a PointStruct show through this
	 * line.
	 */
	private PointStruct a;
	private PointStruct b;

	public Line(PointStruct a, PointStruct b)
	{
		this.a = a;
		this.b = b;
	}

	public PointStruct getA()
	{
		return a;
	}

	public void setA(PointStruct a)
	{
		this.a = a;
	}

	public PointStruct getB()
	{
		return b;
	}

	public void setB(PointStruct b)
	{
		this.b = b;
	}
}
