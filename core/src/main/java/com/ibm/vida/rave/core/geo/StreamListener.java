package com.ibm.vida.rave.core.geo;

/**
 * Listener of a geometry stream (d3.geo stream listener): receives the points, lines and polygons
 * of a GeoJSON object, or of a projected geometry, one call at a time.
 */
public interface StreamListener {

	/**
	 * A point; z is NaN when the point has no third coordinate.
	 */
	void point(double x, double y, double z);

	/**
	 * The points between lineStart and lineEnd form one line or polygon ring.
	 */
	void lineStart();

	void lineEnd();

	/**
	 * polygonStart and polygonEnd enclose all the rings of one polygon.
	 */
	void polygonStart();

	void polygonEnd();

	/**
	 * The whole sphere.
	 */
	void sphere();

}
