/*
 * Plain holder of radii and radian angles that Arc's default value functions read from each datum.
 */
package com.ibm.vida.rave.core.svg;

public class ArcData {
	public double innerRadius = 0;
	public double outerRadius = 0;
	/**
	 * Radians; Arc subtracts PI/2, so zero points toward negative y.
	 */
	public double startAngle = 0;
	public double endAngle = 0;

	/**
	 * Arc pads only when this is nonzero, applying half at each side.
	 */
	public double padAngle = 0;
}
