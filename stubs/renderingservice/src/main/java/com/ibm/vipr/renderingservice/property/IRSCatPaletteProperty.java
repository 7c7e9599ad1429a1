/*
 * Stand-in (stubs/) for the rendering-service host API type IRSCatPaletteProperty: a categorical
 * palette, which gives each tuple a colour.
 */
package com.ibm.vipr.renderingservice.property;

import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSTuple;

public interface IRSCatPaletteProperty extends IRSPaletteProperty {

	/** @return the colour of the tuple; for null, the palette's first colour */
	IRSColor getColor(IRSTuple _tuple);

	/**
	 * @param _dataItemIndex the index, within the palette's slot, of the data item the tuple
	 *        belongs to (getColor(tuple) is getColor(tuple, 0))
	 */
	IRSColor getColor(IRSTuple _tuple, int _dataItemIndex);
}
