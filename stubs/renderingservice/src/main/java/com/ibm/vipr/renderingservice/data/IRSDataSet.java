/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDataSet: a set of data points
 * over named slots.
 */
package com.ibm.vipr.renderingservice.data;

import java.util.List;

public interface IRSDataSet extends IRSDataNode {

	/** @return the named slot, or null if the data set has no such slot */
	IRSSlot getSlot(String _name);

	List<IRSDataPoint> getDataPoints();

	/** @return whether any data point carries the named decoration */
	boolean hasDecorationOnDataPoints(String _name);
}
