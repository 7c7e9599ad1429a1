/*
 * Stand-in (stubs/) for the rendering-service host API type IRSItemClassSet: the set of item
 * classes (columns) a data item is made of.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSItemClassSet extends IRSDataNode {

	String getCaption(RSFormatKind _kind);

	/** @return the number of item classes (columns) in the set */
	int getItemClassCount();
}
