/*
 * Stand-in (stubs/) for the rendering-service host API type IRSImageMapEntry: one item of the
 * image map sent with a rendered image: its type and sub-type (e.g. "element"/"main"), the data
 * it shows and its outline.
 */
package com.ibm.vipr.renderingservice.api;

import com.ibm.vipr.renderingservice.data.IRSDataNode;

import java.util.List;

public interface IRSImageMapEntry {

	String getType();

	String getSubType();

	/** @return the data nodes the item shows; may be null */
	List<IRSDataNode> getData();

	/** @return the outline of the item, in image pixels */
	List<IRSPoint> getPoints();
}
