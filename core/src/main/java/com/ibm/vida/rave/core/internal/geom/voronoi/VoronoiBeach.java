package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;

/**
 * A section (parabolic arc) of the beach line of Fortune's sweep. Beach sections are kept in
 * order in a {@link VoronoiRedBlackTree}.
 */
public class VoronoiBeach extends VoronoiCircle {
	/** the edge traced by the left break point of this section */
	public VoronoiEdge edge;
	/** the pending circle event at which this section disappears */
	public VoronoiCircle circle;

	private VoronoiBeach(VoronoiSite site) {
		this.site = site;
	}

	/**
	 * The circle event is dropped before the section leaves the beach tree. The node is then reset
	 * as a new node starts.
	 */
	private static void voronoiDetachBeach(VoronoiContext voronoi, VoronoiBeach beach) {
		VoronoiCircle.voronoiDetachCircle(voronoi, beach);
		voronoi.voronoiBeaches.remove(beach);
		VoronoiRedBlackTree.voronoiRedBlackNode(beach);
	}

	/**
	 * This compares against the circle center (x, cy), not the event y, because all sections
	 * vanishing at one vertex share that center.
	 */
	private static boolean isAt(VoronoiBeach arc, double x, double y) {
		return arc.circle != null && Math.abs(x - arc.circle.x) < VoronoiContext.EPSILON
				&& Math.abs(y - arc.circle.cy) < VoronoiContext.EPSILON;
	}

	/**
	 * Handles the circle event of the beach section: the section and all neighbours meeting at the
	 * same vertex disappear, their edges end at the vertex and a new edge starts there.
	 */
	static void voronoiRemoveBeach(VoronoiContext voronoi, VoronoiBeach beach) {
		VoronoiCircle circle = beach.circle;
		double x = circle.x;
		double y = circle.cy;
		VoronoiSite vertex = new VoronoiSite(x, y);
		// Both neighbours are read before detaching, since detaching changes the P/N links.
		VoronoiBeach previous = (VoronoiBeach) beach.P;
		VoronoiBeach next = (VoronoiBeach) beach.N;
		ArrayEx<VoronoiBeach> disappearing = new ArrayEx<VoronoiBeach>(beach);

		voronoiDetachBeach(voronoi, beach);

		VoronoiBeach lArc = previous;
		// Sites on one circle can make more neighbours vanish at the same vertex. Prepending on
		// the left and pushing on the right keeps the list in left-to-right order.
		while (isAt(lArc, x, y)) {
			previous = (VoronoiBeach) lArc.P;
			disappearing.add(0, lArc);
			voronoiDetachBeach(voronoi, lArc);
			lArc = previous;
		}
		// The first neighbour not at the vertex stays, but its event assumed the old neighbour. It
		// is detached here and re-attached at the end.
		disappearing.add(0, lArc);
		VoronoiCircle.voronoiDetachCircle(voronoi, lArc);

		VoronoiBeach rArc = next;
		while (isAt(rArc, x, y)) {
			next = (VoronoiBeach) rArc.N;
			disappearing.push(rArc);
			voronoiDetachBeach(voronoi, rArc);
			rArc = next;
		}
		disappearing.push(rArc);
		VoronoiCircle.voronoiDetachCircle(voronoi, rArc);

		int nArcs = disappearing.length();
		// Each adjacent pair's shared edge is held by the right section (its left break point),
		// and it ends at the vertex.
		for (int iArc = 1; iArc < nArcs; ++iArc) {
			rArc = disappearing.get(iArc);
			lArc = disappearing.get(iArc - 1);
			VoronoiEdge.voronoiSetEdgeEnd(rArc.edge, lArc.site, rArc.site, vertex);
		}

		lArc = disappearing.get(0);
		rArc = disappearing.get(nArcs - 1);
		// The outermost survivors are now adjacent, so a new edge starts at the vertex and is held
		// by the right one.
		rArc.edge = VoronoiEdge.voronoiCreateEdge(voronoi, lArc.site, rArc.site, null, vertex);

		VoronoiCircle.voronoiAttachCircle(voronoi, lArc);
		VoronoiCircle.voronoiAttachCircle(voronoi, rArc);
	}

	/**
	 * Handles a site event: splits the beach section above the site and inserts a new section for
	 * the site.
	 */
	static void voronoiAddBeach(VoronoiContext voronoi, VoronoiSite site) {
		double x = site.x;
		double directrix = site.y;
		VoronoiBeach lArc = null;
		VoronoiBeach rArc = null;
		VoronoiBeach node = (VoronoiBeach) voronoi.voronoiBeaches.root;

		// find the section(s) above the site
		while (node != null) {
			double dxl = voronoiLeftBreakPoint(node, directrix) - x;
			if (dxl > VoronoiContext.EPSILON) {
				node = (VoronoiBeach) node.L;
			} else {
				double dxr = x - voronoiRightBreakPoint(node, directrix);
				if (dxr > VoronoiContext.EPSILON) {
					if (node.R == null) {
						lArc = node;
						break;
					}
					node = (VoronoiBeach) node.R;
				} else {
					// If the site is within EPSILON of a break point, it falls between two
					// sections. Otherwise it lies strictly inside this section.
					if (dxl > -VoronoiContext.EPSILON) {
						lArc = (VoronoiBeach) node.P;
						rArc = node;
					} else if (dxr > -VoronoiContext.EPSILON) {
						lArc = node;
						rArc = (VoronoiBeach) node.N;
					} else {
						lArc = rArc = node;
					}
					break;
				}
			}
		}

		VoronoiBeach newArc = new VoronoiBeach(site);
		voronoi.voronoiBeaches.insert(lArc, newArc);

		// Both are null only when the beach line was empty, so the first site creates no edge.
		if (lArc == null && rArc == null) {
			return;
		}

		// the site falls inside a section: split it in two around the new one
		if (lArc == rArc) {
			VoronoiCircle.voronoiDetachCircle(voronoi, lArc);
			// The split-off right half has the same site. Both halves around the new section share
			// the one new edge.
			rArc = new VoronoiBeach(lArc.site);
			voronoi.voronoiBeaches.insert(newArc, rArc);
			newArc.edge = rArc.edge = VoronoiEdge.voronoiCreateEdge(voronoi, lArc.site, newArc.site, null, null);
			VoronoiCircle.voronoiAttachCircle(voronoi, lArc);
			VoronoiCircle.voronoiAttachCircle(voronoi, rArc);
			return;
		}

		// the site is right of the last section
		if (rArc == null) {
			newArc.edge = VoronoiEdge.voronoiCreateEdge(voronoi, lArc.site, newArc.site, null, null);
			return;
		}

		// the site falls exactly on the break point between lArc and rArc: a new vertex
		VoronoiCircle.voronoiDetachCircle(voronoi, lArc);
		VoronoiCircle.voronoiDetachCircle(voronoi, rArc);

		VoronoiSite lSite = lArc.site;
		double ax = lSite.x;
		double ay = lSite.y;
		double bx = site.x - ax;
		double by = site.y - ay;
		VoronoiSite rSite = rArc.site;
		double cx = rSite.x - ax;
		double cy = rSite.y - ay;
		// This is the circumcenter of lSite, site and rSite, relative to lSite. Example: (0,0),
		// (2,0), (0,2) gives d = 8, hb = hc = 4, so the vertex is (1, 1).
		double d = 2 * (bx * cy - by * cx);
		double hb = bx * bx + by * by;
		double hc = cx * cx + cy * cy;
		VoronoiSite vertex = new VoronoiSite((cy * hb - by * hc) / d + ax, (bx * hc - cx * hb) / d + ay);

		// The old edge between lArc and rArc ends at the new vertex, and two edges start there.
		VoronoiEdge.voronoiSetEdgeEnd(rArc.edge, lSite, rSite, vertex);
		newArc.edge = VoronoiEdge.voronoiCreateEdge(voronoi, lSite, site, null, vertex);
		rArc.edge = VoronoiEdge.voronoiCreateEdge(voronoi, site, rSite, null, vertex);
		VoronoiCircle.voronoiAttachCircle(voronoi, lArc);
		VoronoiCircle.voronoiAttachCircle(voronoi, rArc);
	}

	// x of the break point between the arc and its left neighbour, for the sweep line at directrix
	private static double voronoiLeftBreakPoint(VoronoiBeach arc, double directrix) {
		VoronoiSite site = arc.site;
		double rfocx = site.x;
		double rfocy = site.y;
		double pby2 = rfocy - directrix;
		// A site on the sweep line has a degenerate parabola, a vertical ray at its x.
		if (pby2 == 0) {
			return rfocx;
		}
		VoronoiBeach lArc = (VoronoiBeach) arc.P;
		if (lArc == null) {
			return Double.NEGATIVE_INFINITY;
		}
		site = lArc.site;
		double lfocx = site.x;
		double lfocy = site.y;
		double plby2 = lfocy - directrix;
		if (plby2 == 0) {
			return lfocx;
		}
		double hl = lfocx - rfocx;
		double aby2 = 1 / pby2 - 1 / plby2;
		double b = hl / plby2;
		if (aby2 != 0) {
			// Taking the + root selects the intersection between the left and right parabolas.
			return (-b + Math.sqrt(b * b - 2 * aby2 * (hl * hl / (-2 * plby2) - lfocy + plby2 / 2 + rfocy - pby2 / 2)))
					/ aby2 + rfocx;
		}
		// Equal focus heights put the break point midway. Example: foci x 0 and 4 give 2.
		return (rfocx + lfocx) / 2;
	}

	// x of the break point between the arc and its right neighbour
	private static double voronoiRightBreakPoint(VoronoiBeach arc, double directrix) {
		// The right break point is the next section's left one. The last section extends to +∞
		// unless its site lies on the sweep line.
		VoronoiBeach rArc = (VoronoiBeach) arc.N;
		if (rArc != null) {
			return voronoiLeftBreakPoint(rArc, directrix);
		}
		VoronoiSite site = arc.site;
		return site.y == directrix ? site.x : Double.POSITIVE_INFINITY;
	}
}
