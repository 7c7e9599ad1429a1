package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("create")
public interface PlaneProjectionFactory {

	/**
	 * @return the raw projection (radians in, unscaled planar coordinates out)
	 */
	PointProjector getRaw();

	Projection create();

}
