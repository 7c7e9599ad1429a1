/*
 * Stand-in (stubs/) for the rendering-service host API type IRSItem: one member of a tuple (a
 * tuple combines one item per level of its categorical data item).
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSItem extends IRSDataNode {

	/** @return the unique name of the item within its item class */
	String getUniqueName();

	String getCaption(RSFormatKind _kind);
}
