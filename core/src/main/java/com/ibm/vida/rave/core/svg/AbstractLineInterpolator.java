/*
 * Turns a list of points into the SVG path data that follows a segment's leading "M".
 * createInterpolators builds one Builtin per mode name and links step-before and step-after as
 * each other's reverse. Builtin.getValue copies the points into fresh [x, y] arrays, then picks a
 * path builder by key. The cardinal, cardinal-closed and monotone modes compute tangents first and
 * hand them with the points to hermite; bundle bends the points and then reuses basis.
 */
package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A line interpolation mode: turns a list of points into the SVG path data that follows the
 * leading "M" of a path segment, as d3.svg.line's interpolators do.
 * <p>
 * The built-in modes are linear, linear-closed, step, step-before, step-after, basis, basis-open,
 * basis-closed, bundle, cardinal, cardinal-open, cardinal-closed and monotone.
 */
public abstract class AbstractLineInterpolator {

	/**
	 * Each weight set is applied by dot4 to a four-value window. BEZIER1 and BEZIER2 give the
	 * points one and two thirds of the way from w[1] to w[2]. BEZIER3 gives the curve point (w[1]
	 * + 4*w[2] + w[3]) / 6. Slot 0 always has weight 0.
	 */
	private static final double[] BEZIER1 = { 0, 2.0 / 3, 1.0 / 3, 0 };
	private static final double[] BEZIER2 = { 0, 1.0 / 3, 2.0 / 3, 0 };
	private static final double[] BEZIER3 = { 0, 1.0 / 6, 2.0 / 3, 1.0 / 6 };

	private final String key;
	private final boolean closed;
	private AbstractLineInterpolator reverse;

	/**
	 * @param key the name of the interpolation mode; names ending in "-closed" produce closed paths
	 */
	protected AbstractLineInterpolator(String key) {
		this.key = key;
		// A null key counts as not closed; the suffix rule marks linear-closed, basis-closed and
		// cardinal-closed.
		this.closed = key != null && key.endsWith("-closed");
	}

	/**
	 * Returns the path data for the points (each a {@link com.ibm.vida.rave.core.geom.Point} or an
	 * [x, y] pair).
	 * 
	 * @param points the points to connect
	 * @param tension the tension of the cardinal and bundle modes
	 */
	public abstract String getValue(ArrayEx<?> points, double tension);

	/** The name of this interpolation mode. */
	public String getKey() {
		return key;
	}

	/** Whether the mode closes the path. */
	public boolean isClosed() {
		return closed;
	}

	/** The mode to use when the points are walked backwards (step-before for step-after), or null. */
	public AbstractLineInterpolator getReverse() {
		return reverse;
	}

	/** Creates the built-in modes, by name. */
	static Map<String, AbstractLineInterpolator> createInterpolators() {
		Map<String, AbstractLineInterpolator> map = new LinkedHashMap<String, AbstractLineInterpolator>();
		for (String name : new String[] { "linear", "linear-closed", "step", "step-before", "step-after", "basis",
				"basis-open", "basis-closed", "bundle", "cardinal", "cardinal-open", "cardinal-closed", "monotone" }) {
			map.put(name, new Builtin(name));
		}
		// Only the two one-sided step modes get a reverse; every other mode keeps null.
		map.get("step-before").reverse = map.get("step-after");
		map.get("step-after").reverse = map.get("step-before");
		return map;
	}

	private static final class Builtin extends AbstractLineInterpolator {

		Builtin(String key) {
			super(key);
		}

		@Override
		public String getValue(ArrayEx<?> points, double tension) {
			double[][] p = coordinates(points);
			// "linear", and any key without a case, takes the default branch.
			switch (getKey()) {
			case "linear-closed":
				return join(p, "L") + "Z";
			case "step":
			case "step-before":
			case "step-after":
				return step(p, getKey());
			case "basis":
				return basis(p);
			case "basis-open":
				return basisOpen(p);
			case "basis-closed":
				return basisClosed(p);
			case "bundle":
				return bundle(p, tension);
			case "cardinal":
				// Cardinal tangents exist only for interior points (n-2 of them), so hermite runs
				// in its quadratic-ended form. With 4 points it draws Q to p1, C to p2 and Q to
				// p3.
				return p.length < 3 ? linear(p) : point(p[0]) + hermite(p, cardinalTangents(p, tension));
			case "cardinal-open":
				return p.length < 4 ? linear(p)
						: point(p[1]) + hermite(slice(p, 1, p.length - 1), cardinalTangents(p, tension));
			case "cardinal-closed":
				return cardinalClosed(p, tension);
			case "monotone":
				return p.length < 3 ? linear(p) : point(p[0]) + hermite(p, monotoneTangents(p));
			default:
				return linear(p);
			}
		}
	}

	/**
	 * Each point gets a new array, so bundle can overwrite coordinates without touching the
	 * caller's points.
	 */
	private static double[][] coordinates(List<?> points) {
		double[][] p = new double[points.size()][];
		for (int i = 0; i < p.length; i++) {
			Object d = points.get(i);
			p[i] = new double[] { SVGLine.coordinate(d, 0), SVGLine.coordinate(d, 1) };
		}
		return p;
	}

	private static String num(double v) {
		return ObjectConverter.toString(v);
	}

	private static String point(double[] p) {
		return num(p[0]) + "," + num(p[1]);
	}

	private static String join(double[][] p, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(point(p[i]));
		}
		return sb.toString();
	}

	private static double[][] slice(double[][] p, int begin, int end) {
		double[][] r = new double[end - begin][];
		System.arraycopy(p, begin, r, 0, r.length);
		return r;
	}

	private static String linear(double[][] p) {
		// A single point yields "x,yZ"; an empty list yields just "Z".
		return p.length > 1 ? join(p, "L") : join(p, "L") + "Z";
	}

	/**
	 * For (0,0) to (10,5): step gives "H5V5" plus a final "H10", step-before gives "V5H10", and
	 * step-after gives "H10V5".
	 */
	private static String step(double[][] points, String mode) {
		double[] p = points[0];
		StringBuilder path = new StringBuilder(point(p));
		for (int i = 1; i < points.length; i++) {
			double[] q = points[i];
			if ("step".equals(mode)) {
				path.append("H").append(num((p[0] + q[0]) / 2)).append("V").append(num(q[1]));
			} else if ("step-before".equals(mode)) {
				path.append("V").append(num(q[1])).append("H").append(num(q[0]));
			} else {
				path.append("H").append(num(q[0])).append("V").append(num(q[1]));
			}
			p = q;
		}
		// Plain step stops at the midpoint x, so one more horizontal run reaches the last point's
		// x.
		if ("step".equals(mode) && points.length > 1) {
			path.append("H").append(num(p[0]));
		}
		return path.toString();
	}

	private static String cardinalClosed(double[][] p, double tension) {
		if (p.length < 3) {
			return join(p, "L") + "Z";
		}
		int n = p.length;
		double[][] closedPoints = new double[n + 1][];
		System.arraycopy(p, 0, closedPoints, 0, n);
		closedPoints[n] = p[0];
		// The wrapped list is [p[n-1], p0…p[n-1], p0, p1]. Its n+1 tangents match closedPoints one
		// to one, and each tangent uses the point's true neighbours around the loop, so the path
		// returns smoothly to p0.
		double[][] wrapped = new double[n + 3][];
		wrapped[0] = closedPoints[n - 1];
		System.arraycopy(closedPoints, 0, wrapped, 1, n + 1);
		wrapped[n + 2] = closedPoints[1];
		return point(p[0]) + hermite(closedPoints, cardinalTangents(wrapped, tension));
	}

	/** Cubic Hermite spline through the points with the given tangents. */
	private static String hermite(double[][] points, double[][] tangents) {
		// Hermite needs at least one tangent. Either there is one tangent per point (cubic only),
		// or there are two more points than tangents (quadratic first and last pieces). Any other
		// shape falls back to linear.
		if (tangents.length < 1 || points.length != tangents.length && points.length != tangents.length + 2) {
			return linear(points);
		}
		boolean quad = points.length != tangents.length;
		StringBuilder path = new StringBuilder();
		double[] p0 = points[0], p = points[1], t0 = tangents[0], t = t0;
		int pi = 1;
		if (quad) {
			// In the first quadratic piece, the control point sits two thirds of the first tangent
			// back from points[1].
			path.append("Q").append(num(p[0] - t0[0] * 2 / 3)).append(",").append(num(p[1] - t0[1] * 2 / 3))
					.append(",").append(point(p));
			p0 = points[1];
			pi = 2;
		}
		if (tangents.length > 1) {
			t = tangents[1];
			p = points[pi];
			pi++;
			// Cubic control points are p0 + t0 and p - t. The following S commands reflect the
			// previous control point, so only p - t is written.
			path.append("C").append(num(p0[0] + t0[0])).append(",").append(num(p0[1] + t0[1])).append(",")
					.append(num(p[0] - t[0])).append(",").append(num(p[1] - t[1])).append(",").append(point(p));
			for (int i = 2; i < tangents.length; i++, pi++) {
				p = points[pi];
				t = tangents[i];
				path.append("S").append(num(p[0] - t[0])).append(",").append(num(p[1] - t[1])).append(",")
						.append(point(p));
			}
		}
		if (quad) {
			// With k tangents, pi has reached k+1 here, which is the last point.
			double[] lp = points[pi];
			path.append("Q").append(num(p[0] + t[0] * 2 / 3)).append(",").append(num(p[1] + t[1] * 2 / 3))
					.append(",").append(point(lp));
		}
		return path.toString();
	}

	private static double[][] cardinalTangents(double[][] points, double tension) {
		// With tension 0.7, a = 0.15. For neighbours at x 0 and 30, the tangent x is 0.15 * 30 =
		// 4.5.
		double a = (1 - tension) / 2;
		double[][] tangents = new double[Math.max(0, points.length - 2)][];
		for (int i = 2; i < points.length; i++) {
			double[] p0 = points[i - 2], p2 = points[i];
			tangents[i - 2] = new double[] { a * (p2[0] - p0[0]), a * (p2[1] - p0[1]) };
		}
		return tangents;
	}

	private static double slope(double[] p0, double[] p1) {
		return (p1[1] - p0[1]) / (p1[0] - p0[0]);
	}

	private static double[][] monotoneTangents(double[][] points) {
		int j = points.length - 1;
		// finite differences
		double[] m = new double[points.length];
		// End points use their one-sided secant. Interior points get the mean of the two secants
		// around them (see the loop).
		double d = m[0] = slope(points[0], points[1]);
		int i = 0;
		while (++i < j) {
			double next = slope(points[i], points[i + 1]);
			m[i] = (d + next) / 2;
			d = next;
		}
		m[i] = d;
		for (i = 0; i < j; i++) {
			d = slope(points[i], points[i + 1]);
			// A flat segment forces both end tangents to zero so the curve does not overshoot.
			if (Math.abs(d) < 1e-6) {
				m[i] = m[i + 1] = 0;
			} else {
				double a = m[i] / d, b = m[i + 1] / d, s = a * a + b * b;
				// This limits (a, b) to a circle of radius 3, the Fritsch–Carlson bound for a
				// monotone segment. For d=1 and m=3 at both ends, s = 18, which rescales both to
				// about 2.12.
				if (s > 9) {
					s = d * 3 / Math.sqrt(s);
					m[i] = s * a;
					m[i + 1] = s * b;
				}
			}
		}
		double[][] tangents = new double[j + 1][];
		for (i = 0; i <= j; i++) {
			// The x step is a sixth of the neighbours' x span divided by 1+m², and the y step is m
			// times that. A zero span or infinite slope can make NaN, which orZero turns into 0.
			double s = (points[Math.min(j, i + 1)][0] - points[Math.max(0, i - 1)][0]) / (6 * (1 + m[i] * m[i]));
			tangents[i] = new double[] { orZero(s), orZero(m[i] * s) };
		}
		return tangents;
	}

	private static double orZero(double v) {
		return Double.isNaN(v) ? 0 : v;
	}

	private static double dot4(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
	}

	/** Shifts the 4-value window and appends v. */
	private static void shift(double[] w, double v) {
		w[0] = w[1];
		w[1] = w[2];
		w[2] = w[3];
		w[3] = v;
	}

	private static void bezier(StringBuilder path, double[] x, double[] y) {
		path.append("C").append(num(dot4(BEZIER1, x))).append(",").append(num(dot4(BEZIER1, y))).append(",")
				.append(num(dot4(BEZIER2, x))).append(",").append(num(dot4(BEZIER2, y))).append(",")
				.append(num(dot4(BEZIER3, x))).append(",").append(num(dot4(BEZIER3, y)));
	}

	private static String basis(double[][] points) {
		int n = points.length;
		if (n < 3) {
			return linear(points);
		}
		double x0 = points[0][0], y0 = points[0][1];
		// Repeating the first point three times makes the curve start at it. The L goes to (5*x0 +
		// x1) / 6.
		double[] px = { x0, x0, x0, points[1][0] }, py = { y0, y0, y0, points[1][1] };
		StringBuilder path = new StringBuilder(point(points[0])).append("L").append(num(dot4(BEZIER3, px)))
				.append(",").append(num(dot4(BEZIER3, py)));
		double[] pi = points[1];
		for (int i = 2; i <= n; i++) {
			// The index is clamped, so the last point enters the window twice; the final L then
			// reaches it exactly.
			pi = points[Math.min(i, n - 1)];
			shift(px, pi[0]);
			shift(py, pi[1]);
			bezier(path, px, py);
		}
		return path.append("L").append(point(pi)).toString();
	}

	private static String basisOpen(double[][] points) {
		int n = points.length;
		if (n < 4) {
			return linear(points);
		}
		// The leading 0 is only a filler, because no weight set reads slot 0. The path starts at
		// the B-spline point of the first three points, not at points[0].
		double[] px = { 0, points[0][0], points[1][0], points[2][0] };
		double[] py = { 0, points[0][1], points[1][1], points[2][1] };
		StringBuilder path = new StringBuilder(num(dot4(BEZIER3, px))).append(",").append(num(dot4(BEZIER3, py)));
		for (int i = 3; i < n; i++) {
			shift(px, points[i][0]);
			shift(py, points[i][1]);
			bezier(path, px, py);
		}
		return path.toString();
	}

	private static String basisClosed(double[][] points) {
		int n = points.length;
		double[] px = new double[4], py = new double[4];
		for (int i = 0; i < 4; i++) {
			px[i] = points[i % n][0];
			py[i] = points[i % n][1];
		}
		StringBuilder path = new StringBuilder(num(dot4(BEZIER3, px))).append(",").append(num(dot4(BEZIER3, py)));
		// Indexing modulo n wraps the window around the points, giving n curves that end where the
		// path began.
		for (int i = 4; i < n + 4; i++) {
			shift(px, points[i % n][0]);
			shift(py, points[i % n][1]);
			bezier(path, px, py);
		}
		return path.toString();
	}

	private static String bundle(double[][] points, double tension) {
		int n = points.length - 1;
		if (n > 0) {
			double x0 = points[0][0], y0 = points[0][1], dx = points[n][0] - x0, dy = points[n][1] - y0;
			for (int i = 0; i <= n; i++) {
				double t = (double) i / n;
				// Each point moves toward the straight chord from first to last point. Tension 1
				// keeps the points as they are and 0 flattens them onto the chord. At tension 0.7,
				// y=10 over a chord at y=0 becomes 7.
				points[i][0] = tension * points[i][0] + (1 - tension) * (x0 + t * dx);
				points[i][1] = tension * points[i][1] + (1 - tension) * (y0 + t * dy);
			}
		}
		return basis(points);
	}
}
