package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

import java.util.Comparator;

/**
 * Makes streams clipping planar geometry to the rectangle [x0, y0] - [x1, y1] (d3_geo_clipExtent).
 */
public final class ClipExtentStreamListenerFactory {

	final double x0;
	final double y0;
	final double x1;
	final double y1;

	/** Orders intersections along the rectangle's edge. */
	final Comparator<ClipUtil.Intersection> compare = new Comparator<ClipUtil.Intersection>() {
		@Override
		public int compare(ClipUtil.Intersection a, ClipUtil.Intersection b) {
			// Double.compare against 0 turns the double difference into a sign.
			return Double.compare(comparePoints(a.x, b.x), 0);
		}
	};

	/** Follows the rectangle's edge, corner by corner. */
	final GeoInterpolator interpolate = new GeoInterpolator() {
		@Override
		public void interpolate(double[] from, double[] to, int direction, StreamListener listener) {
			// With from == null it walks all four corners, starting and ending at corner 0.
			int a = 0, a1 = 0;
			// ^ binds looser than < and >, so this reads (comparePoints < 0) ^ (direction > 0). It
			// is true when to lies behind from along the walk direction.
			if (from == null || (a = corner(from, direction)) != (a1 = corner(to, direction))
					|| comparePoints(from, to) < 0 ^ direction > 0) {
				do {
					// Emits the corners from from's edge up to, but not including, to's edge. The
					// + 4 keeps a within 0..3 when direction is -1.
					listener.point(a == 0 || a == 3 ? x0 : x1, a > 1 ? y1 : y0, Double.NaN);
				} while ((a = (a + direction + 4) % 4) != a1);
			} else {
				// Same edge and to lies ahead, so no corner is passed.
				listener.point(to[0], to[1], Double.NaN);
			}
		}
	};

	ClipExtentStreamListenerFactory(double x0, double y0, double x1, double y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	public ClipExtentStreamListener stream(StreamListener listener) {
		return new ClipExtentStreamListener(this, listener);
	}

	boolean visible(double x, double y) {
		return this.x0 <= x && x <= this.x1 && this.y0 <= y && y <= this.y1;
	}

	/** The edge a point lies on: 0 left, 1 top, 2 right, 3 bottom, as seen going in the direction. */
	private int corner(double[] p, int direction) {
		// Precondition: p lies on the rectangle's edge. Points matching none of x0, x1, y0 are
		// taken to be on y1, and a corner goes to the first edge it matches.
		return Math.abs(p[0] - this.x0) < Trigonometry.ε ? direction > 0 ? 0 : 3
				: Math.abs(p[0] - this.x1) < Trigonometry.ε ? direction > 0 ? 2 : 1
				: Math.abs(p[1] - this.y0) < Trigonometry.ε ? direction > 0 ? 1 : 0
				: direction > 0 ? 3 : 2;
	}

	private double comparePoints(double[] a, double[] b) {
		int ca = corner(a, 1), cb = corner(b, 1);
		// Points are ordered by edge, then by position along the walk. For example, on edge 0 (x =
		// x0) the larger y comes first.
		return ca != cb ? ca - cb : ca == 0 ? b[1] - a[1] : ca == 1 ? a[0] - b[0] : ca == 2 ? a[1] - b[1] : b[0] - a[0];
	}

	/**
	 * Clips the segment a-b to the rectangle (Liang-Barsky), in place.
	 * 
	 * @param line {ax, ay, bx, by}
	 * @return false when no part of the segment is inside
	 */
	boolean clipLine(double[] line) {
		// Example: rectangle [0, 0]-[10, 10], segment (-5, 5)-(5, 5). dx = 10, so the x0 edge
		// gives t0 = .5 and the segment becomes (0, 5)-(5, 5).
		double ax = line[0], ay = line[1], dx = line[2] - ax, dy = line[3] - ay;
		double[] t = { 0, 1 };
		if (!clipEdge(dx, this.x0 - ax, t) || !clipEdge(-dx, ax - this.x1, t)
				|| !clipEdge(dy, this.y0 - ay, t) || !clipEdge(-dy, ay - this.y1, t))
			return false;
		// Ends are rewritten only when they moved, so unclipped ends keep their exact values.
		if (t[0] > 0) {
			line[0] = ax + t[0] * dx;
			line[1] = ay + t[0] * dy;
		}
		if (t[1] < 1) {
			line[2] = ax + t[1] * dx;
			line[3] = ay + t[1] * dy;
		}
		return true;
	}

	/**
	 * Narrows t = [t0, t1] to the part of the segment inside one edge, where p * t >= q.
	 * 
	 * @return false when no part is inside
	 */
	private static boolean clipEdge(double p, double q, double[] t) {
		// p == 0 means the segment is parallel to this edge: it is all inside (q <= 0) or all
		// outside.
		if (p == 0)
			return q <= 0;
		double r = q / p;
		if (p > 0) {
			if (r > t[1])
				return false;
			if (r > t[0])
				t[0] = r;
		} else {
			if (r < t[0])
				return false;
			if (r < t[1])
				t[1] = r;
		}
		return true;
	}

}
