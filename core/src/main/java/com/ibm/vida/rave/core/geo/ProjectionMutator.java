package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * A projection whose raw projection is made anew from parameters (d3.geo.projectionMutator).
 */
@FunctionClass("mutate")
public interface ProjectionMutator {

	/**
	 * Makes the raw projection from the given parameters and returns the (same) projection using it.
	 */
	Projection mutate(double... parameters);

}
