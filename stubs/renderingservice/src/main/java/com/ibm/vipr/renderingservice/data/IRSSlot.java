/*
 * Stand-in (stubs/) for the rendering-service host API type IRSSlot: a data slot of a data set
 * (e.g. "categories", "values", "color") and the data items mapped to it.
 */
package com.ibm.vipr.renderingservice.data;

import java.util.List;

public interface IRSSlot extends IRSDataNode {

	String getName();

	/** @return whether data is mapped to the slot */
	boolean isMapped();

	List<IRSDataItem> getDataItems();

	int getDataItemCount();

	/** @return the first data item, or null if none is mapped */
	IRSDataItem getDataItem();

	/** @return the data item at the index, or null */
	IRSDataItem getDataItem(int _index);
}
