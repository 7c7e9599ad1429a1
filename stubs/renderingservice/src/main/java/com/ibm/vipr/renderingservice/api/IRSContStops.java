/*
 * Stand-in (stubs/) for the rendering-service host API type IRSContStops: the colour stops of a
 * continuous palette for one data item.
 */
package com.ibm.vipr.renderingservice.api;

import java.util.List;

public interface IRSContStops {

	/** @return the stops aligned to the data item's domain, in increasing order */
	List<IRSColorStop> getAligned();

	/** @return the stops as the palette defines them, positioned by getAt() only */
	List<IRSColorStop> getStops();

	/** @return whether colours are interpolated between the stops (else they are steps) */
	boolean mustInterpolate();
}
