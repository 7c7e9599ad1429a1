/*
 * Invertible projection whose standard parallels can be read or replaced through chained
 * accessors.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;

public interface ConicProjection extends InvertibleProjection {

	ConicProjection parallels(ArrayEx<Double> value);
	ArrayEx<Double> parallels();
	
}
