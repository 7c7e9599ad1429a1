/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDataPoint: a row of a data set,
 * with one datum per mapped slot.
 */
package com.ibm.vipr.renderingservice.data;

import com.ibm.vipr.renderingservice.api.IRSDataContext;

public interface IRSDataPoint extends IRSDataNode {

	/** @return the key of the data point, unique within its data set */
	String getKey();

	/** @return the datum of the first data item of the named slot, or null */
	IRSDatum get(String _slotName);

	/** @return the datum of the first data item of the slot, or null */
	IRSDatum get(IRSSlot _slot);

	/** @return the datum of the slot's data item at the index, or null */
	IRSDatum get(IRSSlot _slot, int _dataItemIndex);

	/** @return the data set of this data point, looked up in the context */
	IRSDataSet getDataSet(IRSDataContext _context);
}
