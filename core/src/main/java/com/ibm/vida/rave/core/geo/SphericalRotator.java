package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * A rotation of the sphere (d3.geo.rotation); positions are [longitude, latitude] in degrees.
 */
@FunctionClass("rotate")
public interface SphericalRotator {

	/**
	 * Returns the rotated [longitude, latitude]; invert undoes the rotation.
	 */
	double[] rotate(double[] coordinates);

	double[] invert(double[] coordinates);

}
