/*
 * Stand-in (stubs/) for the rendering-service host API type IRSContPaletteProperty: a continuous
 * palette, colour stops over the domain of a continuous data item.
 */
package com.ibm.vipr.renderingservice.property;

import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSContStops;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;

public interface IRSContPaletteProperty extends IRSPaletteProperty {

	/** @return the stops aligned to the data item's domain */
	IRSContStops getColorStops(IRSContDataItem _dataItem);

	/**
	 * @param _aggregation an aggregation capability whose domain the stops are aligned to, or
	 *        null for the data item's own domain (see IRSContDataItem.getDomain(IRSCapability))
	 */
	IRSContStops getColorStops(IRSContDataItem _dataItem, IRSCapability _aggregation);
}
