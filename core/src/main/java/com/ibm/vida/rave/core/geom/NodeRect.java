package com.ibm.vida.rave.core.geom;

/**
 * A client rectangle of a node, as the DOM's getBoundingClientRect gives it.
 */
public class NodeRect
{
	public final double left;
	public final double right;
	public final double bottom;
	public final double top;
	public final double width;
	public final double height;

	/**
	 * The order is left, right, bottom, top. Width and height are stored as given, not derived
	 * from the sides.
	 */
	public NodeRect(double left, double right, double bottom, double top, double width, double height)
	{
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
