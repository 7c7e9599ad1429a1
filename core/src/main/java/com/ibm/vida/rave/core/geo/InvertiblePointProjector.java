package com.ibm.vida.rave.core.geo;

/**
 * A raw projection that can also map planar coordinates back to a position in radians.
 */
public interface InvertiblePointProjector extends PointProjector {

	/**
	 * @return a new array [λ, φ] in radians
	 */
	double[] invert(double x, double y);

}
