package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * The state of one run of Fortune's sweep: the beach line, the pending circle events and the
 * diagram built so far.
 */
public class VoronoiContext {
	/**
	 * EPSILON is the coordinate tolerance. EPSILON2 is applied to the doubled cross product in
	 * VoronoiCircle, a squared-length quantity.
	 */
	static final double EPSILON = 1e-6;
	static final double EPSILON2 = EPSILON * EPSILON;

	public ArrayEx<VoronoiEdge> voronoiEdges;
	public ArrayEx<VoronoiCell> voronoiCells;
	public VoronoiRedBlackTree voronoiBeaches;
	public VoronoiRedBlackTree voronoiCircles;
	/** the circle event with the lowest y, processed next */
	public VoronoiCircle voronoiFirstCircle;
}
