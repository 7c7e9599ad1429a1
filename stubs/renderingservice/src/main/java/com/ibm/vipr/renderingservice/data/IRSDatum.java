/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDatum: the datum of a data point
 * in one slot: a tuple (categorical) or a value (continuous).
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSDatum extends IRSDataNode {

	RSDataItemType getType();

	String getCaption(RSFormatKind _kind);

	/** @return this datum as a tuple, or null if it is not categorical */
	IRSTuple asCat();

	/** @return this datum as a value, or null if it is not continuous */
	IRSValue asCont();
}
