package com.ibm.vida.rave.ext.position.place;

/**
 * A label to place: ({@link #x}, {@link #y}) is its text position, the left end of its baseline, so the label covers
 * x to x + width and y - height to y. {@link LabelPositioning} moves it.
 */
public class LabelBox {
	public double x;
	public double y;
	public double width;
	/**
	 * The label extends upward from y, toward smaller y.
	 */
	public double height;
}
