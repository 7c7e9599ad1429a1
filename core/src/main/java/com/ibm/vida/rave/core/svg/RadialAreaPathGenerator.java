package com.ibm.vida.rave.core.svg;

/**
 * Area generator for polar data: radii take the place of x (inner radius x0, outer radius x1) and
 * angles, in radians clockwise from 12 o'clock, that of y (start angle y0, end angle y1).
 */
public class RadialAreaPathGenerator extends AreaPathGenerator {

	protected RadialAreaPathGenerator() {
		// This uses the same projection as radial lines, so polar points become cartesian ones
		// before interpolation.
		super(LineRadial.INSTANCE);
	}

	/** Create a radial area generator. */
	public static RadialAreaPathGenerator createRadialAreaGenerator() {
		return new RadialAreaPathGenerator();
	}
}
