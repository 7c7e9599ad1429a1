/*
 * Stand-in (stubs/) for the rendering-service host API type IRSCatDataItem: a categorical data
 * item and its tuples.
 */
package com.ibm.vipr.renderingservice.data;

import java.util.List;

public interface IRSCatDataItem extends IRSDataItem {

	List<IRSTuple> getTuples();

	/** @return the tuple at the index, or null if there is none */
	IRSTuple getTuple(int _index);

	int getTupleCount();

	/** @return the item class set at the index (the columns of the tuples' items), or null */
	IRSItemClassSet getItemClassSet(int _index);
}
