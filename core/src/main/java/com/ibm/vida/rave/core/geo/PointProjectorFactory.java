package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * Creates a raw projection from parameters (such as the standard parallels of a conic projection,
 * in radians).
 */
@FunctionClass("create")
public interface PointProjectorFactory {

	/**
	 * The number and meaning of the parameters depend on the raw projection.
	 */
	PointProjector create(double... parameters);

}
