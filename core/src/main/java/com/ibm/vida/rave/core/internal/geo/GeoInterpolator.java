package com.ibm.vida.rave.core.internal.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.geo.StreamListener;

/**
 * Streams the points along the edge of a clip region, from one point of the edge to another (or
 * the whole edge when from is null), in the given direction (1 or -1).
 */
@FunctionClass("interpolate")
public interface GeoInterpolator {

	/**
	 * Points go to listener.point. Directions 1 and -1 walk the edge in opposite senses.
	 */
	void interpolate(double[] from, double[] to, int direction, StreamListener listener);

}
