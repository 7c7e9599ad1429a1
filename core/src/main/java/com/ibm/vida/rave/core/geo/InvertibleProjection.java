package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * A projection whose projected points can also be mapped back to degrees.
 */
public interface InvertibleProjection extends Projection {

	/**
	 * Maps a projected point [x, y] back to [longitude, latitude] in degrees; null where the point
	 * has no position.
	 */
	ArrayEx<Double> invert(ArrayEx<Double> point);

}
