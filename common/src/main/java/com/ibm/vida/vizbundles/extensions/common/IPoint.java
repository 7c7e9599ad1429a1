package com.ibm.vida.vizbundles.extensions.common;

/** A point in pixel or relative coordinates. */
public interface IPoint {

	/**
	 * In TrendLine x is a category index. In PolyFitLine it is a continuous value.
	 */
	double getX();

	double getY();
}
