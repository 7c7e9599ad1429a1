/*
 * Holds a mutable width and height. The constructor and setters store the values as given, with no
 * check on sign or NaN.
 */
package com.ibm.vida.rave.core.geom;

/**
 * A dimension (width, height).
 */
public class Dim
{
	private double width;
	private double height;

	public Dim(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public double getWidth()
	{
		return width;
	}

	public void setWidth(double width)
	{
		this.width = width;
	}

	public double getHeight()
	{
		return height;
	}

	public void setHeight(double height)
	{
		this.height = height;
	}
}
