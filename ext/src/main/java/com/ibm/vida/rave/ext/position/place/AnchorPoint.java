package com.ibm.vida.rave.ext.position.place;

/**
 * The point a label belongs to: a square of half-side {@link #r} around ({@link #x}, {@link #y}) that other labels
 * should not cover.
 */
public class AnchorPoint {
	public double x;
	public double y;
	/**
	 * Half the side of the square; 0 covers no area.
	 */
	public double r;
}
