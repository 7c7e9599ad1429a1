package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;

/**
 * Clips the edges of a Voronoi diagram to an extent [[x0, y0], [x1, y1]].
 */
final class VoronoiClip {

	private VoronoiClip() {
	}

	/**
	 * Connects the open edges to the extent, clips all edges to it, and drops the edges outside of
	 * it or reduced to a point.
	 */
	static void voronoiClipEdges(VoronoiContext voronoi, double[][] extent) {
		ArrayEx<VoronoiEdge> edges = voronoi.voronoiEdges;
		int i = edges.length();
		// The loop runs backwards because edges are spliced out while iterating.
		while (i-- > 0) {
			VoronoiEdge e = edges.get(i);
			// Connecting must come first so both ends exist for clipLine. An edge shorter than
			// EPSILON on both axes also goes, and its ends are nulled so VoronoiCell.prepare drops
			// its half edges.
			if (!voronoiConnectEdge(e, extent) || !clipLine(e, extent[0][0], extent[0][1], extent[1][0], extent[1][1])
					|| (Math.abs(e.getA().x - e.getB().x) < VoronoiContext.EPSILON
							&& Math.abs(e.getA().y - e.getB().y) < VoronoiContext.EPSILON)) {
				e.setA(null);
				e.setB(null);
				edges.splice(i, 1);
			}
		}
	}

	// gives an edge without end vertex an end (and start) on the extent; false if it lies outside
	private static boolean voronoiConnectEdge(VoronoiEdge edge, double[][] extent) {
		PointStruct vb = edge.getB();
		// An edge that already has b is left to clipLine.
		if (vb != null) {
			return true;
		}
		PointStruct va = edge.getA();
		double x0 = extent[0][0];
		double x1 = extent[1][0];
		double y0 = extent[0][1];
		double y1 = extent[1][1];
		VoronoiSite lSite = edge.l;
		VoronoiSite rSite = edge.r;
		double lx = lSite.x;
		double ly = lSite.y;
		double rx = rSite.x;
		double ry = rSite.y;
		// The midpoint of the two sites lies on their bisector.
		double fx = (lx + rx) / 2;
		double fy = (ly + ry) / 2;

		if (ry == ly) {
			// vertical bisector
			if (fx < x0 || fx >= x1) {
				return false;
			}
			// Site order fixes the direction of travel. A start already past the far side means
			// the edge lies outside.
			if (lx > rx) {
				if (va == null) {
					va = new VoronoiSite(fx, y0);
				} else if (va.y >= y1) {
					return false;
				}
				vb = new VoronoiSite(fx, y1);
			} else {
				if (va == null) {
					va = new VoronoiSite(fx, y1);
				} else if (va.y < y0) {
					return false;
				}
				vb = new VoronoiSite(fx, y0);
			}
		} else {
			// fm is the slope of the bisector, perpendicular to l→r. Example: l = (0,0), r = (2,2)
			// gives fm = −1 and fb = 2, so y = −x + 2.
			double fm = (lx - rx) / (ry - ly);
			double fb = fy - fm * fx;
			// Here |fm| > 1, so dividing by fm to hit the top or bottom side is well conditioned.
			if (fm < -1 || fm > 1) {
				// closer to vertical: end on the top or bottom side
				if (lx > rx) {
					if (va == null) {
						va = new VoronoiSite((y0 - fb) / fm, y0);
					} else if (va.y >= y1) {
						return false;
					}
					vb = new VoronoiSite((y1 - fb) / fm, y1);
				} else {
					if (va == null) {
						va = new VoronoiSite((y1 - fb) / fm, y1);
					} else if (va.y < y0) {
						return false;
					}
					vb = new VoronoiSite((y0 - fb) / fm, y0);
				}
			} else {
				// closer to horizontal: end on the left or right side
				if (ly < ry) {
					if (va == null) {
						va = new VoronoiSite(x0, fm * x0 + fb);
					} else if (va.x >= x1) {
						return false;
					}
					vb = new VoronoiSite(x1, fm * x1 + fb);
				} else {
					if (va == null) {
						va = new VoronoiSite(x1, fm * x1 + fb);
					} else if (va.x < x0) {
						return false;
					}
					vb = new VoronoiSite(x0, fm * x0 + fb);
				}
			}
		}
		edge.setA(va);
		edge.setB(vb);
		return true;
	}

	// Liang-Barsky clipping of the segment a-b to the rectangle; false if nothing is left
	private static boolean clipLine(VoronoiEdge line, double x0, double y0, double x1, double y1) {
		PointStruct a = line.getA();
		PointStruct b = line.getB();
		double ax = a.x;
		double ay = a.y;
		double dx = b.x - ax;
		double dy = b.y - ay;
		// The segment is a + t·(b − a), with t kept in [0, 1].
		double[] t = { 0, 1 };

		if (!clipBound(t, x0 - ax, dx, true) || !clipBound(t, x1 - ax, dx, false)
				|| !clipBound(t, y0 - ay, dy, true) || !clipBound(t, y1 - ay, dy, false)) {
			return false;
		}
		// Only ends that moved are replaced, each with a new point.
		if (t[0] > 0) {
			line.setA(new VoronoiSite(ax + t[0] * dx, ay + t[0] * dy));
		}
		if (t[1] < 1) {
			line.setB(new VoronoiSite(ax + t[1] * dx, ay + t[1] * dy));
		}
		return true;
	}

	/**
	 * Narrows the parameter range t = [t0, t1] by one side of the rectangle, at distance r from the
	 * start along the axis whose delta is d; lower tells whether it is the lower (x0, y0) side.
	 */
	private static boolean clipBound(double[] t, double r, double d, boolean lower) {
		// A segment parallel to the side is kept only if its start is on the inner side.
		if (d == 0) {
			return lower ? r <= 0 : r >= 0;
		}
		// r becomes the t at which the line crosses the side. Example: ax = 0, dx = 10, x1 = 5
		// gives t = 0.5.
		r /= d;
		if (lower == (d < 0)) {
			// the segment leaves the rectangle across this side
			if (r < t[0]) {
				return false;
			}
			if (r < t[1]) {
				t[1] = r;
			}
		} else {
			// the segment enters the rectangle across this side
			if (r > t[1]) {
				return false;
			}
			if (r > t[0]) {
				t[0] = r;
			}
		}
		return true;
	}
}
