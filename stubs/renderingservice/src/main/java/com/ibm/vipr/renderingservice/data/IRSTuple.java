/*
 * Stand-in (stubs/) for the rendering-service host API type IRSTuple: a category of a categorical
 * data item, made of one item per level.
 */
package com.ibm.vipr.renderingservice.data;

import java.util.List;

public interface IRSTuple extends IRSDatum {

	/** @return the key of the tuple, unique within its data item */
	String getKey();

	/** @return the position of the tuple in its data item */
	int getIndex();

	int getItemCount();

	IRSItem getItem(int _index);

	List<IRSItem> getItems();
}
