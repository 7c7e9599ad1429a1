package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;

/**
 * A node of a {@link VoronoiRedBlackTree}, and a circle event of Fortune's sweep: the circle
 * through the sites of three consecutive beach sections, at which the middle section (arc)
 * disappears.
 */
public class VoronoiCircle {
	// red-black tree links: U parent, L/R children, P/N in-order previous/next; C red colour
	public VoronoiCircle U;
	public boolean C;
	public VoronoiCircle L;
	public VoronoiCircle R;
	public VoronoiCircle P;
	public VoronoiCircle N;

	/** the beach section that disappears at this event */
	public VoronoiBeach arc;
	/** the site of that beach section */
	public VoronoiSite site;
	/** x of the circle center */
	public Double x;
	/** bottom of the circle: the sweep line position of the event */
	public Double y;
	/** y of the circle center */
	public double cy;

	public VoronoiCircle() {
		// Every node, whether beach section or event, starts with fresh tree links.
		VoronoiRedBlackTree.voronoiRedBlackNode(this);
	}

	// attach a circle event to the arc if its neighbours converge
	static void voronoiAttachCircle(VoronoiContext voronoi, VoronoiBeach arc) {
		VoronoiBeach lArc = (VoronoiBeach) arc.P;
		VoronoiBeach rArc = (VoronoiBeach) arc.N;
		// The end sections of the beach line have no circle event.
		if (lArc == null || rArc == null) {
			return;
		}
		VoronoiSite lSite = lArc.site;
		VoronoiSite cSite = arc.site;
		VoronoiSite rSite = rArc.site;
		// The same site on both sides means the break points diverge, so there is no event.
		if (lSite == rSite) {
			return;
		}
		double bx = cSite.x;
		double by = cSite.y;
		double ax = lSite.x - bx;
		double ay = lSite.y - by;
		double cx = rSite.x - bx;
		double cy = rSite.y - by;

		double d = 2 * (ax * cy - ay * cx);
		// Only d below −EPSILON2 converges. Collinear or nearly collinear sites, or a turn the
		// other way, produce no event.
		if (d >= -VoronoiContext.EPSILON2) {
			return;
		}
		double ha = ax * ax + ay * ay;
		double hc = cx * cx + cy * cy;
		double x = (cy * ha - ay * hc) / d;
		double y = (ax * hc - cx * ha) / d;
		cy = y + by;

		VoronoiCircle circle = new VoronoiCircle();
		circle.arc = arc;
		circle.site = cSite;
		circle.x = x + bx;
		// The event fires when the sweep reaches the circle's bottom, which is the center y plus
		// the radius. For a relative center (3, 4), that is cy + 5.
		circle.y = cy + Math.sqrt(x * x + y * y);
		circle.cy = cy;
		arc.circle = circle;

		// find the in-order predecessor of the new event
		VoronoiCircle before = null;
		VoronoiCircle node = voronoi.voronoiCircles.root;
		while (node != null) {
			// Events are ordered by y, then x. y is compared through doubleValue because == on two
			// Double objects compares identity; < and <= unbox.
			if (circle.y < node.y || (circle.y.doubleValue() == node.y.doubleValue() && circle.x <= node.x)) {
				if (node.L != null) {
					node = node.L;
				} else {
					before = node.P;
					break;
				}
			} else {
				if (node.R != null) {
					node = node.R;
				} else {
					before = node;
					break;
				}
			}
		}
		voronoi.voronoiCircles.insert(before, circle);
		// An event with no predecessor becomes the next one to process.
		if (before == null) {
			voronoi.voronoiFirstCircle = circle;
		}
	}

	// remove the circle event of the arc, if any
	static void voronoiDetachCircle(VoronoiContext voronoi, VoronoiBeach arc) {
		VoronoiCircle circle = arc.circle;
		if (circle != null) {
			// The successor must be taken before removal clears the links.
			if (circle.P == null) {
				voronoi.voronoiFirstCircle = circle.N;
			}
			voronoi.voronoiCircles.remove(circle);
			VoronoiRedBlackTree.voronoiRedBlackNode(circle);
			arc.circle = null;
		}
	}
}
