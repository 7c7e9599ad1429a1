package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * Each element is one vertex's coordinate list. point carries the data of the site the polygon
 * belongs to.
 */
public class VoronoiPolygon<T> extends ArrayEx<List<? extends Number>> {

	// data of the point this polygon belongs to
	public T point;
	
	public VoronoiPolygon(ArrayEx<Double>... elements) {
		super(elements);
	}
}
