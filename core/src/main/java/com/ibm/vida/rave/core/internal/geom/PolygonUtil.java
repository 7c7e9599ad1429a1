package com.ibm.vida.rave.core.internal.geom;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * Polygon helpers (d3.geom.polygon internals).
 */
public final class PolygonUtil {

	private PolygonUtil() {
	}

	/**
	 * Intersects the line through the points c and d with the line through a and b (each point
	 * given as [x, y]).
	 * 
	 * @return the intersection point [x, y]
	 */
	public static ArrayEx<Double> polygonIntersect(List<? extends Number> c, List<? extends Number> d,
			List<? extends Number> a, List<? extends Number> b) {
		double x1 = c.get(0).doubleValue();
		double y1 = c.get(1).doubleValue();
		double x3 = a.get(0).doubleValue();
		double y3 = a.get(1).doubleValue();
		double x21 = d.get(0).doubleValue() - x1;
		double y21 = d.get(1).doubleValue() - y1;
		double x43 = b.get(0).doubleValue() - x3;
		double y43 = b.get(1).doubleValue() - y3;
		// ua is the parameter along c→d. Example: c = (0,0), d = (2,0), a = (1,−1), b = (1,1)
		// gives ua = 2/4 = 0.5, so the result is (1, 0). Parallel lines make the denominator zero;
		// double division then gives infinite or NaN coordinates, not an exception.
		double ua = (x43 * (y1 - y3) - y43 * (x1 - x3)) / (y43 * x21 - x43 * y21);
		return new ArrayEx<Double>(x1 + ua * x21, y1 + ua * y21);
	}
}
