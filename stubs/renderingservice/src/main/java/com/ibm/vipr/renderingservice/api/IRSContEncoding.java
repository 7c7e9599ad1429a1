/*
 * Stand-in (stubs/) for the rendering-service host API type IRSContEncoding: a continuous
 * encoding (a colour ramp or sizes over a domain).
 */
package com.ibm.vipr.renderingservice.api;

import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataNode;

import java.util.List;

public interface IRSContEncoding extends IRSEncoding {

	String getSubCaption();

	/** @return the data node the encoding is for (the continuous data item), or null */
	IRSDataNode getRef();

	IRSContDomain getDomain();

	/** @return the colour stops (empty for a size encoding) */
	List<IRSColorStop> getStops();
}
