package com.ibm.vida.rave.library.framework;

import com.ibm.vida.rave.core.geom.Point;

/**
 * The view state of a tiled map (V2) (the "zoom" action's "state").
 */
public interface TiledmapV2State
{
	/**
	 * Corner points of the visible area, which setBoundingBox can restore.
	 */
	public Point[] getBoundingBox();

	public void setBoundingBox(Point[] bbox);
}
