package com.ibm.vida.rave.core.geom;

/**
 * A 2D point value with public coordinates.
 */
public class PointStruct
{
	/**
	 * Public mutable fields: everyone holding a reference sees every change.
	 */
	public double x;
	public double y;

	public PointStruct(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
