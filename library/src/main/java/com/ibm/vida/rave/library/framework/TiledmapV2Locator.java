package com.ibm.vida.rave.library.framework;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;

/**
 * Finds the data items of a tiled map (V2) at a point or inside an area (the "locate" action's "locator").
 */
public interface TiledmapV2Locator
{
	/**
	 * Returns an untyped list of the data items found.
	 */
	public ArrayEx<Object> getItemsAtPoint(Point point);

	public ArrayEx<Object> getItemsInRect(Point[] points);
}
