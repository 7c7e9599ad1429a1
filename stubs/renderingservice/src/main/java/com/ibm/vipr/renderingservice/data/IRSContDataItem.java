/*
 * Stand-in (stubs/) for the rendering-service host API type IRSContDataItem: a continuous data
 * item, its extent and its formatters.
 */
package com.ibm.vipr.renderingservice.data;

import com.ibm.vipr.renderingservice.api.IRSCapability;

public interface IRSContDataItem extends IRSDataItem {

	/** @return the extent of the values */
	IRSContDomain getDomain();

	/**
	 * @param _aggregation an aggregation capability of the renderer, or null
	 * @return the extent of the values once aggregated as the capability says (the plain extent
	 *         for null)
	 */
	IRSContDomain getDomain(IRSCapability _aggregation);

	IRSFormatter getFormatter(RSFormatKind _kind);
}
