package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiHalfEdge;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;
import com.ibm.vida.rave.core.util.Comparator;

/**
 * The Voronoi cell of a site: the half edges bounding it.
 */
public class VoronoiCell {
	public VoronoiSite site;
	public ArrayEx<VoronoiHalfEdge> edges;

	/** orders half edges counterclockwise around their cell (by descending angle) */
	public static final Comparator<VoronoiHalfEdge> voronoiHalfEdgeOrder = new Comparator<VoronoiHalfEdge>() {
		@Override
		public int compare(VoronoiHalfEdge a, VoronoiHalfEdge b) {
			// The arguments are swapped, so larger angles come first.
			return Double.compare(b.angle, a.angle);
		}
	};

	public VoronoiCell(VoronoiSite site) {
		this.site = site;
		this.edges = new ArrayEx<VoronoiHalfEdge>();
	}

	/**
	 * Drops the half edges whose edge lost an end when clipped, and sorts the others.
	 * 
	 * @return the number of half edges left
	 */
	public int prepare() {
		int iHalfEdge = edges.length();
		// The loop runs backwards so splice does not shift indices not yet visited.
		while (iHalfEdge-- > 0) {
			VoronoiEdge edge = edges.get(iHalfEdge).edge;
			// Edges dropped by clipping have both ends set to null.
			if (edge.getB() == null || edge.getA() == null) {
				edges.splice(iHalfEdge, 1);
			}
		}
		edges.sort(voronoiHalfEdgeOrder);
		return edges.length();
	}

	/**
	 * Closes the cells along the clip extent [[x0, y0], [x1, y1]]: where two consecutive half edges
	 * of a cell do not meet, a border edge is inserted between them.
	 */
	public static void voronoiCloseCells(VoronoiContext voronoi, double[][] extent) {
		final double eps = VoronoiContext.EPSILON;
		double x0 = extent[0][0];
		double x1 = extent[1][0];
		double y0 = extent[0][1];
		double y1 = extent[1][1];
		ArrayEx<VoronoiCell> cells = voronoi.voronoiCells;
		int iCell = cells.length();

		while (iCell-- > 0) {
			VoronoiCell cell = cells.get(iCell);
			// Cells with no half edges left are not closed.
			if (cell == null || cell.prepare() == 0) {
				continue;
			}
			ArrayEx<VoronoiHalfEdge> halfEdges = cell.edges;
			int nHalfEdges = halfEdges.length();
			int iHalfEdge = 0;
			// The loop wraps with % to pair the last end with the first start. After an insert,
			// nHalfEdges grows and the new border edge's end is checked next, so a gap that goes
			// round corners gets one border edge per side.
			while (iHalfEdge < nHalfEdges) {
				VoronoiSite end = halfEdges.get(iHalfEdge).end();
				double x3 = end.x;
				double y3 = end.y;
				VoronoiSite start = halfEdges.get(++iHalfEdge % nHalfEdges).start();
				double x2 = start.x;
				double y2 = start.y;
				if (Math.abs(x3 - x2) > eps || Math.abs(y3 - y2) > eps) {
					VoronoiSite corner;
					// The border runs counterclockwise: up the left side, along y1, down the right
					// side, along y0. It stops at the next start if that lies on the same side,
					// and otherwise at the corner. corner stays null if the end is on no side.
					if (Math.abs(x3 - x0) < eps && y1 - y3 > eps) {
						corner = new VoronoiSite(x0, Math.abs(x2 - x0) < eps ? y2 : y1);
					} else if (Math.abs(y3 - y1) < eps && x1 - x3 > eps) {
						corner = new VoronoiSite(Math.abs(y2 - y1) < eps ? x2 : x1, y1);
					} else if (Math.abs(x3 - x1) < eps && y3 - y0 > eps) {
						corner = new VoronoiSite(x1, Math.abs(x2 - x1) < eps ? y2 : y0);
					} else if (Math.abs(y3 - y0) < eps && x3 - x0 > eps) {
						corner = new VoronoiSite(Math.abs(y2 - y0) < eps ? x2 : x0, y0);
					} else {
						corner = null;
					}
					VoronoiEdge border = VoronoiEdge.voronoiCreateBorderEdge(voronoi, cell.site, end, corner);
					// iHalfEdge was already incremented, so the border half edge goes right after
					// the current one.
					halfEdges.splice(iHalfEdge, 0, new VoronoiHalfEdge(border, cell.site, null));
					++nHalfEdges;
				}
			}
		}
	}
}
