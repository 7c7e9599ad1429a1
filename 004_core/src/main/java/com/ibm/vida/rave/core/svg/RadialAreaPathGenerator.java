package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * Area generator for polar data: radii take the place of x (inner radius x0, outer radius x1) and
 * angles, in radians clockwise from 12 o'clock, that of y (start angle y0, end angle y1).
 */
public class RadialAreaPathGenerator extends AreaPathGenerator {

	protected RadialAreaPathGenerator() {
		super(LineRadial.INSTANCE);
	}

	/** Create a radial area generator. */
	public static RadialAreaPathGenerator createRadialAreaGenerator() {
		return new RadialAreaPathGenerator();
	}

	/** Set the accessor of both radii. */
	public RadialAreaPathGenerator radius(ValueFunction<Object, Object> valFn) {
		x(valFn);
		return this;
	}

	/** Set the inner radius accessor. */
	public RadialAreaPathGenerator innerRadius(ValueFunction<Object, Object> valFn) {
		x0(valFn);
		return this;
	}

	/** Set the outer radius accessor. */
	public RadialAreaPathGenerator outerRadius(ValueFunction<Object, Object> valFn) {
		x1(valFn);
		return this;
	}

	/** Set the accessor of both angles. */
	public RadialAreaPathGenerator angle(ValueFunction<Object, Object> valFn) {
		y(valFn);
		return this;
	}

	/** Set the start angle accessor. */
	public RadialAreaPathGenerator startAngle(ValueFunction<Object, Object> valFn) {
		y0(valFn);
		return this;
	}

	/** Set the end angle accessor. */
	public RadialAreaPathGenerator endAngle(ValueFunction<Object, Object> valFn) {
		y1(valFn);
		return this;
	}
}
