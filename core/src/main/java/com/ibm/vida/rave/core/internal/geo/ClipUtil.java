package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.InvertiblePointProjector;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.geo.TransformStreamListener;
import com.ibm.vida.rave.core.internal.math.Adder;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Clipping of geometry streams (d3 v3): on the sphere at the antimeridian or to a small circle
 * (positions in radians, already rotated), and in the plane to a rectangle.
 */
public final class ClipUtil {

	private static final double π = Trigonometry.π;
	private static final double halfπ = Trigonometry.halfπ;
	private static final double ε = Trigonometry.ε;

	private ClipUtil() {}

	/**
	 * Clips on the sphere: makes, for a rotation and an output, the stream that rotates positions
	 * and clips them. The rotation is applied inside the clip so that polygons containing the clip
	 * start point can be told apart.
	 */
	public abstract static class SphericalClip {

		private final GeoInterpolator interpolate;
		/**
		 * A point on the clip edge, in rotated coordinates. The polygon is tested against it to
		 * decide whether the walk along the edge starts inside.
		 */
		private final double[] clipStart;

		SphericalClip(GeoInterpolator interpolate, double[] clipStart) {
			this.interpolate = interpolate;
			this.clipStart = clipStart;
		}

		abstract boolean visible(double λ, double φ);

		abstract ClipLine clipLine(StreamListener listener);

		public TransformStreamListener stream(InvertiblePointProjector rotate, StreamListener listener) {
			// Every call builds a fresh ClipStream, so no state is shared between streams.
			return new ClipStream(this, rotate, listener);
		}

	}

	/** A line clipper; clean() tells whether the line was cut (0), kept whole (1), or whole with its ends to rejoin (2). */
	abstract static class ClipLine extends TransformStreamListener {

		ClipLine(StreamListener stream) {
			super(stream);
		}

		abstract int clean();

	}

	/** Clips to the hemisphere bounded by the antimeridian, cutting lines that cross it. */
	public static final SphericalClip ANTIMERIDIAN = new SphericalClip(new GeoInterpolator() {
		// With from == null it traces the outline of the whole sphere in 9 points, closing where
		// it began. direction picks the pole of the first and last points.
		@Override
		public void interpolate(double[] from, double[] to, int direction, StreamListener listener) {
			double φ;
			if (from == null) {
				φ = direction * halfπ;
				listener.point(-π, φ, Double.NaN);
				listener.point(0, φ, Double.NaN);
				listener.point(π, φ, Double.NaN);
				listener.point(π, 0, Double.NaN);
				listener.point(π, -φ, Double.NaN);
				listener.point(0, -φ, Double.NaN);
				listener.point(-π, -φ, Double.NaN);
				listener.point(-π, 0, Double.NaN);
				listener.point(-π, φ, Double.NaN);
			} else if (Math.abs(from[0] - to[0]) > ε) {
				// from and to lie on opposite sides of the antimeridian, so the edge walk goes
				// over a pole chosen by direction and side.
				double s = from[0] < to[0] ? π : -π;
				φ = direction * s / 2;
				listener.point(-s, φ, Double.NaN);
				listener.point(0, φ, Double.NaN);
				listener.point(s, φ, Double.NaN);
			} else {
				listener.point(to[0], to[1], Double.NaN);
			}
		}
	}, new double[] { -π, -π / 2 }) {

		@Override
		boolean visible(double λ, double φ) {
			// Nothing is hidden by this clip; lines and rings are only cut.
			return true;
		}

		@Override
		ClipLine clipLine(StreamListener listener) {
			return new ClipLine(listener) {
				private double λ0 = Double.NaN, φ0 = Double.NaN, sλ0 = Double.NaN;
				private int clean;

				@Override
				public void lineStart() {
					this.stream.lineStart();
					this.clean = 1;
				}

				@Override
				public void point(double λ1, double φ1, double z) {
					// The side of the point: π for λ > 0, -π otherwise, so λ = 0 counts as the -π
					// side. At a line's first point λ0 is NaN, so both tests below fail and the
					// point passes straight through.
					double sλ1 = λ1 > 0 ? π : -π, dλ = Math.abs(λ1 - this.λ0);
					// Points on opposite meridians: the arc goes over a pole, chosen by the sign
					// of the mean latitude.
					if (Math.abs(dλ - π) < ε) { // line crosses a pole
						this.stream.point(this.λ0, this.φ0 = (this.φ0 + φ1) / 2 > 0 ? halfπ : -halfπ, Double.NaN);
						this.stream.point(this.sλ0, this.φ0, Double.NaN);
						this.stream.lineEnd();
						this.stream.lineStart();
						this.stream.point(sλ1, this.φ0, Double.NaN);
						this.stream.point(λ1, this.φ0, Double.NaN);
						this.clean = 0;
					} else if (this.sλ0 != sλ1 && dλ >= π) { // line crosses the antimeridian
						// Ends lying on the antimeridian are moved inward by π·ε, so the
						// intersection is computed between points strictly on each side.
						if (Math.abs(this.λ0 - this.sλ0) < ε)
							this.λ0 -= this.sλ0 * ε;
						if (Math.abs(λ1 - sλ1) < ε)
							λ1 -= sλ1 * ε;
						// φ0 becomes the crossing latitude; both pieces of the line end and start
						// there.
						this.φ0 = antimeridianIntersect(this.λ0, this.φ0, λ1, φ1);
						this.stream.point(this.sλ0, this.φ0, Double.NaN);
						this.stream.lineEnd();
						this.stream.lineStart();
						this.stream.point(sλ1, this.φ0, Double.NaN);
						this.clean = 0;
					}
					this.stream.point(this.λ0 = λ1, this.φ0 = φ1, Double.NaN);
					this.sλ0 = sλ1;
				}

				@Override
				public void lineEnd() {
					this.stream.lineEnd();
					// Reset so the next line's first point is not joined to this line's last.
					this.λ0 = this.φ0 = Double.NaN;
				}

				@Override
				int clean() {
					// The field is 1 until a cut, then 0. The method thus returns 1 for an uncut
					// line and 2 for a cut one, whose ends are always visible and must be
					// rejoined.
					return 2 - this.clean;
				}
			};
		}
	};

	private static double antimeridianIntersect(double λ0, double φ0, double λ1, double φ1) {
		double sinλ0_λ1 = Math.sin(λ0 - λ1);
		// When sin(λ0 - λ1) is near 0, the points share or oppose a meridian and the division
		// degenerates, so the mean latitude is used.
		if (Math.abs(sinλ0_λ1) > ε) {
			double cosφ0 = Math.cos(φ0), cosφ1 = Math.cos(φ1);
			return Math.atan((Math.sin(φ0) * cosφ1 * Math.sin(λ1) - Math.sin(φ1) * cosφ0 * Math.sin(λ0))
					/ (cosφ0 * cosφ1 * sinλ0_λ1));
		}
		return (φ0 + φ1) / 2;
	}

	/**
	 * Clips to the small circle of the given angular radius (radians) about [0, 0].
	 */
	public static SphericalClip newCircleClip(final double radius) {
		// cr is the cosine of the radius. smallRadius holds for radius < π/2; notHemisphere is
		// false near π/2, where the double-crossing test below is skipped.
		final double cr = Math.cos(radius);
		final boolean smallRadius = cr > 0, notHemisphere = Math.abs(cr) > ε;
		// Edge interpolation steps of 6°, in radians.
		return new SphericalClip(GeoShapeGeneratorUtil.newCircleInterpolator(radius, 6 * Trigonometry.radians),
				smallRadius ? new double[] { 0, -radius } : new double[] { -π, radius - π }) {

			@Override
			boolean visible(double λ, double φ) {
				// The cosine of the angular distance from [0, 0] is compared with cr; points
				// exactly on the circle count as hidden.
				return Math.cos(λ) * Math.cos(φ) > cr;
			}

			/** Codes the position of a point relative to the circle's bounding box. */
			private int code(double λ, double φ) {
				// Outcodes against the circle's bounding box, or for a large radius against that
				// of the hidden cap about the antipode. Two codes sharing a bit lie beyond the
				// same side of the box.
				double r = smallRadius ? radius : π - radius;
				int code = 0;
				if (λ < -r)
					code |= 1;
				else if (λ > r)
					code |= 2;
				if (φ < -r)
					code |= 4;
				else if (φ > r)
					code |= 8;
				return code;
			}

			/** The intersection of the arc a-b with the circle, a when there is none. */
			private double[] intersect(double[] a, double[] b) {
				double[][] q = intersect(a, b, false);
				return q == null ? a : q[0];
			}

			/** The intersections of the arc a-b with the circle; with two, null unless the arc crosses it twice. */
			private double[][] intersect(double[] a, double[] b, boolean two) {
				double[] pa = CartesianUtil.cartesian(a), pb = CartesianUtil.cartesian(b);
				// two planes: the circle's and the arc's great circle
				double[] n1 = { 1, 0, 0 }, n2 = CartesianUtil.cartesianCross(pa, pb);
				double n2n2 = CartesianUtil.cartesianDot(n2, n2), n1n2 = n2[0], determinant = n2n2 - n1n2 * n1n2;
				// The determinant n2y² + n2z² is zero only when n2 lies along the x axis, e.g.
				// when a and b coincide or are antipodal.
				if (determinant == 0)
					return two ? null : new double[][] { a };
				// A = c1·n1 + c2·n2 satisfies n1·A = cr and n2·A = 0, so it lies on both planes.
				double c1 = cr * n2n2 / determinant, c2 = -cr * n1n2 / determinant;
				double[] n1xn2 = CartesianUtil.cartesianCross(n1, n2), A = CartesianUtil.cartesianScale(n1, c1),
						B = CartesianUtil.cartesianScale(n2, c2);
				CartesianUtil.cartesianAdd(A, B);
				// the line of the planes' intersection, met with the unit sphere
				double[] u = n1xn2;
				// |A + s·u| = 1 is solved as a quadratic in s. t2 < 0 means the line misses the
				// sphere and the great circle does not meet the circle.
				double w = CartesianUtil.cartesianDot(A, u), uu = CartesianUtil.cartesianDot(u, u),
						t2 = w * w - uu * (CartesianUtil.cartesianDot(A, A) - 1);
				if (t2 < 0)
					return null;
				double t = Math.sqrt(t2);
				// The smaller root comes first. Swapping a and b flips n2 and u, so it also swaps
				// which crossing is returned first.
				double[] qc = CartesianUtil.cartesianScale(u, (-w - t) / uu);
				CartesianUtil.cartesianAdd(qc, A);
				double[] q = SphericalUtil.spherical(qc);
				if (!two)
					return new double[][] { q };
				// two intersection points: keep them if they lie on the arc
				double λ0 = a[0], λ1 = b[0], φ0 = a[1], φ1 = b[1], z;
				// λ0 <= λ1 after this. For an arc over a pole (δλ ≈ π) the latitudes keep their
				// point order.
				if (λ1 < λ0) {
					z = λ0;
					λ0 = λ1;
					λ1 = z;
				}
				double δλ = λ1 - λ0;
				boolean polar = Math.abs(δλ - π) < ε, meridian = polar || δλ < ε;
				if (!polar && φ1 < φ0) {
					z = φ0;
					φ0 = φ1;
					φ1 = z;
				}
				// Over a pole, the side of the pole decides. Along a meridian the latitude range
				// decides. Otherwise the longitude range decides, inverted when δλ > π because the
				// arc then crosses the antimeridian.
				boolean onArc = meridian
						? polar ? (φ0 + φ1 > 0) ^ (q[1] < (Math.abs(q[0] - λ0) < ε ? φ0 : φ1)) : φ0 <= q[1] && q[1] <= φ1
						: (δλ > π) ^ (λ0 <= q[0] && q[0] <= λ1);
				if (!onArc)
					return null;
				double[] q1 = CartesianUtil.cartesianScale(u, (-w + t) / uu);
				CartesianUtil.cartesianAdd(q1, A);
				return new double[][] { q, SphericalUtil.spherical(q1) };
			}

			@Override
			ClipLine clipLine(StreamListener listener) {
				return new ClipLine(listener) {
					private double[] point0; // previous point
					private int c0; // code of the previous point
					private boolean v0; // visibility of the previous point
					private boolean v00; // visibility of the first point
					private int clean; // no intersections

					@Override
					public void lineStart() {
						this.v00 = this.v0 = false;
						this.clean = 1;
					}

					@Override
					public void point(double λ, double φ, double z) {
						double[] point1 = { λ, φ }, point2;
						boolean v = visible(λ, φ);
						// For a small radius only hidden points get outcodes. For a large radius
						// only visible points do, with λ shifted by π, since for that circle those
						// are the points outside the hidden cap.
						int c = smallRadius ? v ? 0 : code(λ, φ) : v ? code(λ + (λ < 0 ? π : -π), φ) : 0;
						// Assignment inside the test: v00 and v0 take the first point's
						// visibility, and a line starts only if it is visible.
						if (this.point0 == null && (this.v00 = this.v0 = v))
							this.stream.lineStart();
						// At the first point v0 was just set to v, so point0 is never null here.
						if (v != this.v0) {
							point2 = intersect(this.point0, point1);
							// A crossing on an endpoint is degenerate; point1 is moved by ε in
							// both coordinates and its visibility recomputed.
							if (SphericalUtil.sphericalEqual(this.point0, point2) || SphericalUtil.sphericalEqual(point1, point2)) {
								point1[0] += ε;
								point1[1] += ε;
								v = visible(point1[0], point1[1]);
							}
						}
						if (v != this.v0) {
							this.clean = 0;
							if (v) { // outside going in
								this.stream.lineStart();
								// The arguments are reversed relative to the leaving case, which
								// selects the other root.
								point2 = intersect(point1, this.point0);
								this.stream.point(point2[0], point2[1], Double.NaN);
							} else { // inside going out
								point2 = intersect(this.point0, point1);
								this.stream.point(point2[0], point2[1], Double.NaN);
								this.stream.lineEnd();
							}
							// Lets the test below skip point1 when it equals the crossing.
							this.point0 = point2;
						} else if (notHemisphere && this.point0 != null && smallRadius ^ v) {
							double[][] t;
							// both points outside the circle, the arc between may still cross it
							if ((c & this.c0) == 0 && (t = intersect(point1, this.point0, true)) != null) {
								this.clean = 0;
								// A small circle yields a separate visible piece. A large circle's
								// hidden cap instead cuts the current line in two.
								if (smallRadius) {
									this.stream.lineStart();
									this.stream.point(t[0][0], t[0][1], Double.NaN);
									this.stream.point(t[1][0], t[1][1], Double.NaN);
									this.stream.lineEnd();
								} else {
									this.stream.point(t[1][0], t[1][1], Double.NaN);
									this.stream.lineEnd();
									this.stream.lineStart();
									this.stream.point(t[0][0], t[0][1], Double.NaN);
								}
							}
						}
						// Consecutive duplicates are not emitted.
						if (v && (this.point0 == null || !SphericalUtil.sphericalEqual(this.point0, point1)))
							this.stream.point(point1[0], point1[1], Double.NaN);
						this.point0 = point1;
						this.v0 = v;
						this.c0 = c;
					}

					@Override
					public void lineEnd() {
						if (this.v0)
							this.stream.lineEnd();
						this.point0 = null;
					}

					@Override
					int clean() {
						// Adds 2 when the first and last points are both visible, so the ring's
						// end pieces are rejoined.
						return this.clean | ((this.v00 && this.v0) ? 2 : 0);
					}
				};
			}
		};
	}

	/** The stream of a spherical clip (d3_geo_clip): rotates, then clips points, lines and polygons. */
	private static final class ClipStream extends TransformStreamListener {

		private final SphericalClip clip;
		private final InvertiblePointProjector rotate;
		private final ClipLine line;
		private final BufferListener buffer = new BufferListener();
		private final ClipLine ringListener;
		private final double[] rotatedClipStart;
		private boolean inPolygon;
		private boolean inLine;
		private boolean polygonStarted;
		private List<List<double[]>> segments;
		private List<List<double[]>> polygon;
		private List<double[]> ring;

		ClipStream(SphericalClip clip, InvertiblePointProjector rotate, StreamListener listener) {
			super(listener);
			this.clip = clip;
			this.rotate = rotate;
			this.line = clip.clipLine(listener);
			this.ringListener = clip.clipLine(this.buffer);
			// The clip start is mapped back through the inverse rotation, since rings are stored
			// in input coordinates.
			this.rotatedClipStart = rotate.invert(clip.clipStart[0], clip.clipStart[1]);
		}

		@Override
		public void point(double λ, double φ, double z) {
			// Clipping works on rotated positions; rings keep the unrotated ones.
			double[] p = this.rotate.project(λ, φ);
			if (this.inPolygon && this.ring != null) {
				this.ring.add(new double[] { λ, φ });
				this.ringListener.point(p[0], p[1], Double.NaN);
			} else if (this.inLine) {
				this.line.point(p[0], p[1], Double.NaN);
			} else if (this.clip.visible(p[0], p[1])) {
				this.stream.point(p[0], p[1], z);
			}
		}

		@Override
		public void lineStart() {
			if (this.inPolygon) {
				this.ringListener.lineStart();
				this.ring = new ArrayList<double[]>();
			} else {
				this.inLine = true;
				this.line.lineStart();
			}
		}

		@Override
		public void lineEnd() {
			if (this.inPolygon) {
				ringEnd();
			} else {
				this.inLine = false;
				this.line.lineEnd();
			}
		}

		private void ringEnd() {
			// An empty ring adds nothing to the polygon; the buffer is emptied.
			if (this.ring.isEmpty()) {
				this.ringListener.lineEnd();
				this.buffer.buffer();
				this.ring = null;
				return;
			}
			double[] first = this.ring.get(0);
			// Feeding the first point again closes the ring in the clipper. point() also appends
			// it to the ring, which is removed again below.
			point(first[0], first[1], Double.NaN);
			this.ringListener.lineEnd();
			// Read after lineEnd, when the clipper has seen the whole ring, and before the buffer
			// is emptied.
			int clean = this.ringListener.clean();
			List<List<double[]>> ringSegments = this.buffer.buffer();
			this.ring.remove(this.ring.size() - 1);
			this.polygon.add(this.ring);
			this.ring = null;
			if (ringSegments.isEmpty())
				return;
			// no intersections
			if ((clean & 1) != 0) {
				// An uncut ring is one buffered line whose last point repeats the first, so size -
				// 1 points are written. polygonStart is sent lazily, so fully hidden polygons emit
				// nothing.
				List<double[]> segment = ringSegments.get(0);
				int m = segment.size() - 1;
				if (m > 0) {
					startPolygon();
					this.stream.lineStart();
					for (int i = 0; i < m; ++i)
						this.stream.point(segment.get(i)[0], segment.get(i)[1], Double.NaN);
					this.stream.lineEnd();
				}
				return;
			}
			// rejoin the connected first and last segments
			if ((clean & 2) != 0)
				rejoin(ringSegments);
			// Pieces of a single point cannot form an edge and are dropped.
			for (List<double[]> segment : ringSegments)
				if (segment.size() > 1)
					this.segments.add(segment);
		}

		private void startPolygon() {
			if (!this.polygonStarted) {
				this.stream.polygonStart();
				this.polygonStarted = true;
			}
		}

		@Override
		public void polygonStart() {
			this.inPolygon = true;
			this.segments = new ArrayList<List<double[]>>();
			this.polygon = new ArrayList<List<double[]>>();
		}

		@Override
		public void polygonEnd() {
			this.inPolygon = false;
			// Tested against the unclipped rings, before they are discarded.
			boolean clipStartInside = pointInPolygon(this.rotatedClipStart, this.polygon);
			if (!this.segments.isEmpty()) {
				startPolygon();
				clipPolygon(this.segments, SEGMENT_ORDER, clipStartInside, this.clip.interpolate, this.stream);
			} else if (clipStartInside) {
				// Nothing was cut but the clip start is inside, so the polygon covers the whole
				// clip region; its outline is written.
				startPolygon();
				this.stream.lineStart();
				this.clip.interpolate.interpolate(null, null, 1, this.stream);
				this.stream.lineEnd();
			}
			if (this.polygonStarted) {
				this.stream.polygonEnd();
				this.polygonStarted = false;
			}
			this.segments = this.polygon = null;
		}

		@Override
		public void sphere() {
			// The whole sphere clips to the clip region's outline, as a one-ring polygon.
			this.stream.polygonStart();
			this.stream.lineStart();
			this.clip.interpolate.interpolate(null, null, 1, this.stream);
			this.stream.lineEnd();
			this.stream.polygonEnd();
		}

	}

	/** Orders intersections along the clip edge, starting at the clip start (d3_geo_clipSort). */
	private static final Comparator<Intersection> SEGMENT_ORDER = new Comparator<Intersection>() {
		@Override
		public int compare(Intersection a, Intersection b) {
			return Double.compare(edgeOrder(a.x), edgeOrder(b.x));
		}

		private double edgeOrder(double[] p) {
			// Points with λ < 0 come first by increasing φ, then the rest by decreasing φ.
			// Example: at φ = π/2 a west point gives -ε and an east point 0, so west stays first.
			return p[0] < 0 ? p[1] - halfπ - ε : halfπ - p[1];
		}
	};

	/** Collects the lines it receives, as lists of points [x, y]. */
	static final class BufferListener implements StreamListener {

		private List<List<double[]>> lines = new ArrayList<List<double[]>>();
		private List<double[]> line;

		@Override
		public void lineStart() {
			// Precondition: points arrive only after a lineStart, since buffer() leaves line null.
			this.lines.add(this.line = new ArrayList<double[]>());
		}

		@Override
		public void point(double x, double y, double z) {
			this.line.add(new double[] { x, y });
		}

		@Override
		public void lineEnd() {
		}

		@Override
		public void polygonStart() {
		}

		@Override
		public void polygonEnd() {
		}

		@Override
		public void sphere() {
		}

		/** @return the lines collected, and starts anew */
		List<List<double[]>> buffer() {
			List<List<double[]>> buffer = this.lines;
			this.lines = new ArrayList<List<double[]>>();
			this.line = null;
			return buffer;
		}

		/** Joins the last line to the first. */
		void rejoin() {
			ClipUtil.rejoin(this.lines);
		}

	}

	/** Joins the last line to the first, when there are several: the line ends where the first began. */
	private static void rejoin(List<List<double[]>> lines) {
		int n = lines.size();
		if (n > 1) {
			// Example: [A, B, C] becomes [B, C + A]; the joined line moves to the end.
			List<double[]> last = lines.remove(n - 1);
			last.addAll(lines.remove(0));
			lines.add(last);
		}
	}

	/** An end of a clipped segment, linked in the subject (segments) and clip (edge) lists. */
	static final class Intersection {

		final double[] x; // the point
		final List<double[]> z; // the segment, for the subject entries
		Intersection o; // the other intersection at the same point
		boolean e; // is an entry into the clip region
		boolean v; // visited
		Intersection n; // next
		Intersection p; // previous

		Intersection(double[] point, List<double[]> points, Intersection other, boolean entry) {
			this.x = point;
			this.z = points;
			this.o = other;
			this.e = entry;
		}

	}

	/**
	 * Joins clipped polygon segments with the clip edge between them into closed rings
	 * (d3_geo_clipPolygon), writing the rings to the listener.
	 */
	static void clipPolygon(List<List<double[]>> segments, Comparator<Intersection> compare,
			boolean clipStartInside, GeoInterpolator interpolate, StreamListener listener) {
		List<Intersection> subject = new ArrayList<Intersection>(), clip = new ArrayList<Intersection>();
		for (List<double[]> segment : segments) {
			int n = segment.size() - 1;
			if (n <= 0)
				continue;
			double[] p0 = segment.get(0), p1 = segment.get(n);
			// a closed segment is a ring on its own
			if (SphericalUtil.sphericalEqual(p0, p1)) {
				listener.lineStart();
				for (int i = 0; i < n; ++i)
					listener.point(segment.get(i)[0], segment.get(i)[1], Double.NaN);
				listener.lineEnd();
				continue;
			}
			// Each open segment adds its start and its end to both lists. The o links tie the
			// subject entry to its twin in the clip list.
			Intersection a = new Intersection(p0, segment, null, true), b = new Intersection(p0, null, a, false);
			a.o = b;
			subject.add(a);
			clip.add(b);
			a = new Intersection(p1, segment, null, false);
			b = new Intersection(p1, null, a, true);
			a.o = b;
			subject.add(a);
			clip.add(b);
		}
		// Only the clip list is sorted, along the edge; the subject list keeps segment order.
		Collections.sort(clip, compare);
		linkCircular(subject);
		linkCircular(clip);
		if (subject.isEmpty())
			return;
		// Entry flags alternate along the edge, overriding the constructor's. The first crossing
		// is an entry exactly when the clip start lies outside.
		boolean entry = clipStartInside;
		for (Intersection intersection : clip)
			intersection.e = entry = !entry;
		Intersection start = subject.get(0);
		while (true) {
			// find the first unvisited intersection
			Intersection current = start;
			boolean isSubject = true;
			// Returns once every intersection has been visited.
			while (current.v)
				if ((current = current.n) == start)
					return;
			List<double[]> points = current.z;
			listener.lineStart();
			// From an entry the walk goes forward along the segment or the edge, otherwise
			// backward. It then switches to the other list through o, until it reaches a visited
			// intersection and closes the ring.
			do {
				current.v = current.o.v = true;
				if (current.e) {
					if (isSubject) {
						for (double[] point : points)
							listener.point(point[0], point[1], Double.NaN);
					} else {
						interpolate.interpolate(current.x, current.n.x, 1, listener);
					}
					current = current.n;
				} else {
					if (isSubject) {
						points = current.p.z;
						for (int i = points.size() - 1; i >= 0; --i)
							listener.point(points.get(i)[0], points.get(i)[1], Double.NaN);
					} else {
						interpolate.interpolate(current.x, current.p.x, -1, listener);
					}
					current = current.p;
				}
				current = current.o;
				points = current.z;
				isSubject = !isSubject;
			} while (!current.v);
			listener.lineEnd();
		}
	}

	private static void linkCircular(List<Intersection> array) {
		int n = array.size();
		if (n == 0)
			return;
		Intersection a = array.get(0), b;
		for (int i = 1; i < n; ++i) {
			a.n = b = array.get(i);
			b.p = a;
			a = b;
		}
		// Links close into a ring; a single element links to itself.
		a.n = b = array.get(0);
		b.p = a;
	}

	/**
	 * Tells whether a point lies inside a spherical polygon (d3_geo_pointInPolygon); positions in radians.
	 */
	static boolean pointInPolygon(double[] point, List<List<double[]>> polygon) {
		double meridian = point[0], parallel = point[1];
		// The normal of the plane of the point's meridian.
		double[] meridianNormal = { Math.sin(meridian), -Math.cos(meridian), 0 };
		double polarAngle = 0;
		int winding = 0;
		Adder areaRingSum = new Adder();
		for (List<double[]> ring : polygon) {
			int m = ring.size();
			if (m == 0)
				continue;
			double[] point0 = ring.get(0);
			// Latitude is halved and shifted into [0, π/2] for the area term: φ = -π/2 gives 0 and
			// φ = π/2 gives π/2.
			double λ0 = point0[0], φ0 = point0[1] / 2 + π / 4, sinφ0 = Math.sin(φ0), cosφ0 = Math.cos(φ0);
			int j = 1;
			// Edges 1..m-1 are visited, then the closing edge back to index 0, after which the
			// loop stops. Rings are thus closed implicitly.
			while (true) {
				if (j == m)
					j = 0;
				double[] p = ring.get(j);
				double λ = p[0], φ = p[1] / 2 + π / 4, sinφ = Math.sin(φ), cosφ = Math.cos(φ),
						dλ = λ - λ0, sdλ = dλ >= 0 ? 1 : -1, adλ = sdλ * dλ, k = sinφ0 * sinφ;
				boolean antimeridian = adλ > π;
				areaRingSum.add(Math.atan2(k * sdλ * Math.sin(adλ), cosφ0 * cosφ + k * Math.cos(adλ)));
				// Sums the longitude swept, corrected by τ across the antimeridian. A non-zero
				// total means the ring winds around a pole.
				polarAngle += antimeridian ? dλ + sdλ * Trigonometry.τ : dλ;
				// does the edge cross the meridian of the point?
				if (antimeridian ^ (λ0 >= meridian) ^ (λ >= meridian)) {
					// The edge crosses the point's meridian; the crossing latitude is found from
					// the edge's great circle.
					double[] arc = CartesianUtil.cartesianCross(CartesianUtil.cartesian(point0), CartesianUtil.cartesian(p));
					CartesianUtil.cartesianNormalize(arc);
					double[] intersection = CartesianUtil.cartesianCross(meridianNormal, arc);
					CartesianUtil.cartesianNormalize(intersection);
					double φarc = (antimeridian ^ (dλ >= 0) ? -1 : 1) * Trigonometry.asin(intersection[2]);
					// Counts crossings below the point, with ties counted only for edges whose
					// great circle is not the equator.
					if (parallel > φarc || parallel == φarc && (arc[0] != 0 || arc[1] != 0))
						winding += antimeridian ^ (dλ >= 0) ? 1 : -1;
				}
				if (j++ == 0)
					break;
				λ0 = λ;
				sinφ0 = sinφ;
				cosφ0 = cosφ;
				point0 = p;
			}
		}
		// The base case comes from the polar winding or, when there is none, from the sign of the
		// area. An odd number of crossings flips it.
		return (polarAngle < -ε || polarAngle < ε && areaRingSum.valueOf() < 0) ^ ((winding & 1) != 0);
	}

	public static ClipExtentStreamListenerFactory newClipExtentStreamListenerFactory(double x0, double y0,
			double x1, double y1) {
		return new ClipExtentStreamListenerFactory(x0, y0, x1, y1);
	}

}
