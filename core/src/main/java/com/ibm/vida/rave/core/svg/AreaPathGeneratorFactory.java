package com.ibm.vida.rave.core.svg;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.util.Identity;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * An area is a standard representation of a two dimensional data set that can be represented by a
 * d attribute to a path element.
 */
@FunctionClass("getValue")
public class AreaPathGeneratorFactory {

	/**
	 * Create an area generator for linear data that uses an identity projection.
	 */
	public AreaPathGenerator getValue() {
		// A linear area needs no coordinate projection, so the points pass to the interpolators
		// through an identity function.
		ValueFunction<Object, ArrayEx<?>> identity = Identity.create();
		return new AreaPathGenerator(identity);
	}

	/** Create a radial area generator. */
	public RadialAreaPathGenerator radial() {
		return RadialAreaPathGenerator.createRadialAreaGenerator();
	}
}
