package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * A raw projection: maps a position in radians [λ, φ] to planar coordinates [x, y].
 */
@FunctionClass("project")
public interface PointProjector {

	/**
	 * λ is longitude and φ latitude, both in radians; returns a new [x, y].
	 */
	double[] project(double λ, double φ);

}
