/*
 * Stand-in (stubs/) for the rendering-service host API type IRSColorStop: a stop of a continuous
 * colour palette.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSColorStop {

	/** @return the data value the stop is at */
	Number getValue();

	/** @return the position of the stop within the domain, 0..1 */
	Number getAt();

	IRSColor getColor();
}
