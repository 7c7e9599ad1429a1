package com.ibm.vida.rave.core.geom;

/**
 * A 3D point (x, y, z), e.g. a zoom view: center x, y and width z.
 */
public class Point3
{
	private final double x;
	private final double y;
	private final double z;

	/**
	 * All fields are final; to change a coordinate, make a new Point3.
	 */
	public Point3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}
}
