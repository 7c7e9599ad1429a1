package com.ibm.vida.rave.core.geom;

/**
 * A rectangle value: top left corner (x, y) and size.
 */
public class RectStruct
{
	/**
	 * Public mutable fields; width and height are not checked for sign.
	 */
	public double x;
	public double y;
	public double width;
	public double height;

	public RectStruct(double x, double y, double width, double height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
