/*
 * Mutable rectangle data: public x, y, dx and dy doubles, all starting at zero.
 */
package com.ibm.vida.rave.core.internal.layout.treemap;

/**
 * @private
 */
public class TreemapRect {
	
	public double x = 0;
	public double y = 0;
	public double dx = 0;
	public double dy = 0;
	
	public TreemapRect() {
	}
}
