package com.ibm.vida.rave.ext.layout.bubble;

import com.ibm.vida.rave.core.layout.AbstractPackLayout;
import com.ibm.vida.rave.core.layout.PackNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Packed bubbles: a pack layout whose siblings gather round the largest one. The children of a node are placed
 * largest first, each one touching two bubbles already placed, at the free spot nearest to the centre of the first,
 * which gives a round cluster with the big bubbles in the middle and the small ones on the rim.
 */
public class BubbleLayout extends AbstractPackLayout<BubbleLayout> {

	@Override
	protected void packSiblings(PackNode node) {
		List<PackNode> children = node.children;
		// A leaf or an empty group has nothing to pack.
		if (children == null || children.isEmpty()) {
			return;
		}
		// Sorting works on a copy, so node.children keeps its order.
		List<PackNode> order = new ArrayList<PackNode>(children);
		// largest first; the sort is stable, so equal bubbles keep their order
		Collections.sort(order, new Comparator<PackNode>() {
			@Override
			public int compare(PackNode a, PackNode b) {
				return Double.compare(b.r, a.r);
			}
		});
		List<PackNode> placed = new ArrayList<PackNode>(order.size());
		// The bounding box starts inverted, so the first bubble sets it.
		double[] bounds = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY };
		for (PackNode c : order) {
			// Placed before it joins the list, so it is never tested against itself.
			place(placed, c);
			placed.add(c);
			bound(bounds, c);
		}
		// centre the cluster on its bounding box and enclose it
		enclose(node, bounds);
	}

	/**
	 * Places c touching two of the placed bubbles without overlapping any, as near to the origin as possible; or,
	 * when no such spot exists, just outside the bubble that reaches furthest from the origin.
	 */
	private static void place(List<PackNode> placed, PackNode c) {
		int m = placed.size();
		// The first and largest bubble sits at the origin, so "nearest the origin" means nearest
		// its centre.
		if (m == 0) {
			c.x = c.y = 0;
			return;
		}
		double bestX = 0, bestY = 0, best = Double.POSITIVE_INFINITY;
		double[] spot = new double[4];
		for (int i = 0; i < m; i++) {
			PackNode a = placed.get(i);
			for (int j = i + 1; j < m; j++) {
				// Every pair of placed bubbles gives up to two spots, and each spot is tested
				// against all placed bubbles. That is cubic in the sibling count per bubble.
				int spots = touching(a, placed.get(j), c.r, spot);
				for (int k = 0; k < spots; k++) {
					double x = spot[2 * k], y = spot[2 * k + 1];
					double d = x * x + y * y;
					// The cheaper distance test runs first, so the overlap scan is done only for
					// spots that would improve the best one.
					if (d < best && free(placed, x, y, c.r)) {
						best = d;
						bestX = x;
						bestY = y;
					}
				}
			}
		}
		// Always the case for the second bubble, since one placed bubble forms no pair. With first
		// r=5 at the origin and second r=3, the second goes to (8, 0).
		if (best == Double.POSITIVE_INFINITY) {
			PackNode far = placed.get(0);
			double reach = -1;
			for (PackNode a : placed) {
				double ar = Math.sqrt(a.x * a.x + a.y * a.y) + a.r;
				if (ar > reach) {
					reach = ar;
					far = a;
				}
			}
			double d = Math.sqrt(far.x * far.x + far.y * far.y);
			// Points away from the origin; a bubble at the origin gives no direction, so +x is
			// used.
			double ux = d > 0 ? far.x / d : 1, uy = d > 0 ? far.y / d : 0;
			bestX = far.x + ux * (far.r + c.r);
			bestY = far.y + uy * (far.r + c.r);
		}
		c.x = bestX;
		c.y = bestY;
	}

	/**
	 * Puts into spot the centres (x, y pairs) of a circle of radius r touching both a and b, and returns how many
	 * there are (0 or 2).
	 */
	private static int touching(PackNode a, PackNode b, double r, double[] spot) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double d = Math.sqrt(dx * dx + dy * dy);
		double da = a.r + r, db = b.r + r;
		// No solution when the centres coincide, when the circles of radius da and db are too far
		// apart, or when one lies inside the other.
		if (d == 0 || d > da + db || d < Math.abs(da - db)) {
			return 0;
		}
		// The distance from a, along the line to b, to the chord through both solutions. With
		// a=(0,0) r=1, b=(2,0) r=1 and r=1: along 1 and across √3, so the spots are (1, ±√3).
		double along = (da * da - db * db + d * d) / (2 * d);
		// Clamped at 0 because rounding can make the difference slightly negative.
		double across = Math.sqrt(Math.max(0, da * da - along * along));
		double ux = dx / d, uy = dy / d;
		double px = a.x + along * ux, py = a.y + along * uy;
		spot[0] = px - across * uy;
		spot[1] = py + across * ux;
		spot[2] = px + across * uy;
		spot[3] = py - across * ux;
		return 2;
	}

	/** Whether a circle of radius r at (x, y) overlaps none of the placed ones (touching is allowed). */
	private static boolean free(List<PackNode> placed, double x, double y, double r) {
		for (PackNode a : placed) {
			double dx = x - a.x, dy = y - a.y, dr = a.r + r;
			// The 0.999 factor lets circles that touch only up to rounding, such as the spots from
			// touching(), count as free.
			if (.999 * dr * dr > dx * dx + dy * dy) {
				return false;
			}
		}
		return true;
	}
}
