/*
 * Stand-in (stubs/) for the rendering-service host API type IRSContDomain: the extent of
 * continuous values.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSContDomain {

	double getMin();

	double getMax();

	/** @return whether the extent was set explicitly (by the user) rather than taken from the data */
	boolean isExplicit();
}
