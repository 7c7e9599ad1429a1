/*
 * Turns positions in degrees into screen positions. Each point is converted to radians, rotated,
 * projected by the raw projector, multiplied by the scale k and shifted by δx/δy, with y flipped.
 * Streams run the same steps as a chain of listeners: Radians, then the spherical preclip holding
 * the rotation, then Resample (which projects, scales and translates), then the optional extent
 * postclip, then the caller's output. Setters that change the geometry call reset or invalidate,
 * which recompute the cached rotation and offsets and mark the last stream handed out as no longer
 * valid.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.InvertiblePointProjector;
import com.ibm.vida.rave.core.geo.InvertibleProjection;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.geo.TransformStreamListener;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * A projection built on a raw projection (d3.geo.projection / projectionMutator): rotate, clip on
 * the sphere, resample adaptively, project, scale and translate, clip to the extent.
 */
public class ProjectionImpl implements InvertibleProjection {

	private PointProjector project;
	private InvertiblePointProjector rotate;
	private InvertiblePointProjector projectRotate;
	/**
	 * Applies only the raw projection plus scale and translate; rotation is applied earlier in the
	 * stream by the preclip.
	 */
	private final Resample projectResample = new Resample(new PointProjector() {
		@Override
		public double[] project(double λ, double φ) {
			double[] p = ProjectionImpl.this.project.project(λ, φ);
			return new double[] { p[0] * ProjectionImpl.this.k + ProjectionImpl.this.δx,
					ProjectionImpl.this.δy - p[1] * ProjectionImpl.this.k };
		}
	});
	/**
	 * Defaults are scale 150 and translate [480, 250]. λ, φ hold the centre and δλ, δφ, δγ the
	 * rotation, all in radians.
	 */
	private double k = 150;
	private double x = 480, y = 250;
	private double λ, φ;
	private double δλ, δφ, δγ;
	/**
	 * Derived in reset so that the projected centre lands on the translate point.
	 */
	private double δx, δy;
	private ClipUtil.SphericalClip preclip = ClipUtil.ANTIMERIDIAN;
	private ClipExtentStreamListenerFactory postclip;
	private Double clipAngle;
	private ArrayEx<ArrayEx<Double>> clipExtent;
	/**
	 * The last stream handed out, kept so that it can be marked invalid when the projection
	 * changes.
	 */
	private TransformStreamListener stream;

	public static Projection newProjection(PointProjector projector) {
		return new ProjectionImpl().projector(projector);
	}

	protected ProjectionImpl() {}

	/**
	 * Uses a new raw projection.
	 */
	ProjectionImpl projector(PointProjector projector) {
		this.project = projector;
		return reset();
	}

	@Override
	public boolean supportStreaming() {
		return true;
	}

	@Override
	public ArrayEx<Double> project(ArrayEx<Double> point) {
		// With the equirectangular raw projection and the defaults, [90, 0] becomes λ = π/2. That
		// gives x = 480 + 150·π/2 ≈ 715.62 and y = 250.
		double[] p = this.projectRotate.project(ObjectConverter.toDouble(point.get(0)) * Trigonometry.radians,
				ObjectConverter.toDouble(point.get(1)) * Trigonometry.radians);
		return new ArrayEx<Double>(p[0] * this.k + this.δx, this.δy - p[1] * this.k);
	}

	@Override
	public ArrayEx<Double> invert(ArrayEx<Double> point) {
		// Undoes translate and scale, flipping y back, before inverting. A null from the raw
		// inverse is returned as null.
		double[] p = this.projectRotate.invert((ObjectConverter.toDouble(point.get(0)) - this.δx) / this.k,
				(this.δy - ObjectConverter.toDouble(point.get(1))) / this.k);
		return p == null ? null : new ArrayEx<Double>(p[0] * Trigonometry.degrees, p[1] * Trigonometry.degrees);
	}

	@Override
	public TransformStreamListener stream(StreamListener output) {
		// Only one stream stays valid, so the previous one is marked invalid before the new chain
		// is built.
		if (this.stream != null)
			this.stream.setValid(false);
		StreamListener clipped = this.postclip == null ? output : this.postclip.stream(output);
		// Radians comes first because the preclip and resampling work in radians. The postclip
		// comes last because the extent is in screen units.
		this.stream = new Radians(this.preclip.stream(this.rotate, this.projectResample.stream(clipped)));
		this.stream.setValid(true);
		return this.stream;
	}

	@Override
	public Double clipAngle() {
		return this.clipAngle;
	}

	@Override
	public Projection clipAngle(Number angle) {
		if (angle == null) {
			this.clipAngle = null;
			this.preclip = ClipUtil.ANTIMERIDIAN;
		} else {
			this.clipAngle = angle.doubleValue();
			// A non-null angle switches to a small-circle clip of that radius in radians; null
			// restores cutting along the antimeridian.
			this.preclip = ClipUtil.newCircleClip(this.clipAngle * Trigonometry.radians);
		}
		return invalidate();
	}

	@Override
	public List<? extends List<? extends Number>> clipExtent() {
		return this.clipExtent;
	}

	@Override
	public Projection clipExtent(List<? extends List<?>> extent) {
		if (extent == null) {
			this.clipExtent = null;
			this.postclip = null;
		} else {
			// Reads [[x0, y0], [x1, y1]] and stores the four numbers in new lists, so later
			// changes to the caller's list do not reach the projection.
			double x0 = ObjectConverter.toDouble(extent.get(0).get(0)), y0 = ObjectConverter.toDouble(extent.get(0).get(1)),
					x1 = ObjectConverter.toDouble(extent.get(1).get(0)), y1 = ObjectConverter.toDouble(extent.get(1).get(1));
			this.clipExtent = new ArrayEx<ArrayEx<Double>>(new ArrayEx<Double>(x0, y0), new ArrayEx<Double>(x1, y1));
			this.postclip = ClipUtil.newClipExtentStreamListenerFactory(x0, y0, x1, y1);
		}
		return invalidate();
	}

	@Override
	public Double scale() {
		return this.k;
	}

	@Override
	public Projection scale(double scale) {
		this.k = scale;
		return reset();
	}

	@Override
	public ArrayEx<Double> translate() {
		return new ArrayEx<Double>(this.x, this.y);
	}

	@Override
	public Projection translate(ArrayEx<Double> translate) {
		this.x = ObjectConverter.toDouble(translate.get(0));
		this.y = ObjectConverter.toDouble(translate.get(1));
		return reset();
	}

	@Override
	public ArrayEx<Double> center() {
		return new ArrayEx<Double>(this.λ * Trigonometry.degrees, this.φ * Trigonometry.degrees);
	}

	@Override
	public Projection center(ArrayEx<Double> center) {
		// Java's % keeps the sign, so −450 becomes −90 before conversion. The centre is used only
		// in reset, to place the offsets.
		this.λ = ObjectConverter.toDouble(center.get(0)) % 360 * Trigonometry.radians;
		this.φ = ObjectConverter.toDouble(center.get(1)) % 360 * Trigonometry.radians;
		return reset();
	}

	@Override
	public ArrayEx<Double> rotate() {
		return new ArrayEx<Double>(this.δλ * Trigonometry.degrees, this.δφ * Trigonometry.degrees,
				this.δγ * Trigonometry.degrees);
	}

	@Override
	public Projection rotate(ArrayEx<Double> rotate) {
		this.δλ = ObjectConverter.toDouble(rotate.get(0)) % 360 * Trigonometry.radians;
		this.δφ = ObjectConverter.toDouble(rotate.get(1)) % 360 * Trigonometry.radians;
		// The third angle is optional and defaults to 0.
		this.δγ = rotate.size() > 2 ? ObjectConverter.toDouble(rotate.get(2)) % 360 * Trigonometry.radians : 0;
		return reset();
	}

	@Override
	public Double precision() {
		return this.projectResample.precision();
	}

	@Override
	public Projection precision(double precision) {
		// Precision lives in the shared Resample, so it is changed there in place.
		this.projectResample.precision(precision);
		return this;
	}

	private ProjectionImpl reset() {
		// Rebuilds the rotation and the rotate-then-project composition, then picks δx, δy so that
		// the unrotated centre projects onto translate. For Mercator with centre [0, 45°], the raw
		// y is ln(tan 67.5°) ≈ 0.8814, so with scale 150 δy = 250 + 132.2 = 382.2. The centre's
		// screen y is then 382.2 − 132.2 = 250.
		this.projectRotate = SphericalRotation.compose(this.rotate = SphericalRotation.rotation(this.δλ, this.δφ, this.δγ),
				this.project);
		double[] center = this.project.project(this.λ, this.φ);
		this.δx = this.x - center[0] * this.k;
		this.δy = this.y + center[1] * this.k;
		return invalidate();
	}

	private ProjectionImpl invalidate() {
		if (this.stream != null) {
			this.stream.setValid(false);
			this.stream = null;
		}
		return this;
	}

	/** Converts the positions of a stream from degrees to radians. */
	static final class Radians extends TransformStreamListener {

		Radians(StreamListener stream) {
			super(stream);
		}

		@Override
		public void point(double x, double y, double z) {
			// Only the position is converted; z passes through unchanged.
			this.stream.point(x * Trigonometry.radians, y * Trigonometry.radians, z);
		}

	}

	/**
	 * Projects a stream of positions in radians, adding points along the lines where a straight
	 * segment between two projected points would stray more than the precision from the projected
	 * great arc (d3_geo_resample).
	 */
	static final class Resample {

		/**
		 * Endpoints more than 30° apart on the sphere cause a split even when the projected
		 * midpoint lies on the chord.
		 */
		private static final double COS_MIN_DISTANCE = Math.cos(30 * Trigonometry.radians);

		private final PointProjector project;
		/**
		 * δ2 is the squared precision; the default 0.5 means a precision of about 0.707 screen
		 * units.
		 */
		private double δ2 = .5;
		private int maxDepth = 16;

		Resample(PointProjector project) {
			this.project = project;
		}

		double precision() {
			return Math.sqrt(this.δ2);
		}

		void precision(double precision) {
			// A precision of 0 sets maxDepth to 0, which makes stream() project points without any
			// resampling.
			this.maxDepth = (this.δ2 = precision * precision) > 0 ? 16 : 0;
		}

		StreamListener stream(final StreamListener stream) {
			if (this.maxDepth == 0) {
				return new TransformStreamListener(stream) {
					@Override
					public void point(double x, double y, double z) {
						double[] p = Resample.this.project.project(x, y);
						this.stream.point(p[0], p[1], Double.NaN);
					}
				};
			}
			return new TransformStreamListener(stream) {
				// the previous point, projected and in cartesian coordinates, and the first of the ring
				private double λ00, x00, y00, a00, b00, c00;
				private double λ0, x0, y0, a0, b0, c0;
				private boolean inLine, inPolygon, ringFirst;

				@Override
				public void point(double λ, double φ, double z) {
					// Points outside a line, such as those of Point geometries, are projected on
					// their own.
					if (!this.inLine) {
						double[] p = Resample.this.project.project(λ, φ);
						this.stream.point(p[0], p[1], Double.NaN);
						return;
					}
					// The unit-sphere position is kept for the midpoint search in lineTo.
					double[] c = CartesianUtil.cartesian(new double[] { λ, φ }), p = Resample.this.project.project(λ, φ);
					double x0p = this.x0, y0p = this.y0, λ0p = this.λ0, a0p = this.a0, b0p = this.b0, c0p = this.c0;
					this.x0 = p[0];
					this.y0 = p[1];
					this.λ0 = λ;
					this.a0 = c[0];
					this.b0 = c[1];
					this.c0 = c[2];
					// At the first point of a line x0p is NaN, set in lineStart. The distance test
					// in lineTo is then false, so nothing is inserted before that point.
					lineTo(x0p, y0p, λ0p, a0p, b0p, c0p, this.x0, this.y0, λ, this.a0, this.b0, this.c0,
							Resample.this.maxDepth, this.stream);
					this.stream.point(this.x0, this.y0, Double.NaN);
					// The first point of each polygon ring is kept so that lineEnd can resample
					// the closing edge back to it.
					if (this.ringFirst) {
						this.ringFirst = false;
						this.λ00 = λ;
						this.x00 = this.x0;
						this.y00 = this.y0;
						this.a00 = this.a0;
						this.b00 = this.b0;
						this.c00 = this.c0;
					}
				}

				@Override
				public void lineStart() {
					this.x0 = Double.NaN;
					this.inLine = true;
					this.ringFirst = this.inPolygon;
					this.stream.lineStart();
				}

				@Override
				public void lineEnd() {
					// Rings arrive without their closing point, so the edge from the last point
					// back to the first is resampled here. Only the inserted points are emitted,
					// not the first point again.
					if (this.inPolygon && !this.ringFirst)
						lineTo(this.x0, this.y0, this.λ0, this.a0, this.b0, this.c0, this.x00, this.y00, this.λ00,
								this.a00, this.b00, this.c00, Resample.this.maxDepth, this.stream);
					this.inLine = false;
					this.stream.lineEnd();
				}

				@Override
				public void polygonStart() {
					this.inPolygon = true;
					this.stream.polygonStart();
				}

				@Override
				public void polygonEnd() {
					this.inPolygon = false;
					this.stream.polygonEnd();
				}
			};
		}

		private void lineTo(double x0, double y0, double λ0, double a0, double b0, double c0, double x1, double y1,
				double λ1, double a1, double b1, double c1, int depth, StreamListener stream) {
			double dx = x1 - x0, dy = y1 - y0, d2 = dx * dx + dy * dy;
			// Only segments longer than twice the precision on screen are split: with δ2 = 0.5
			// that means d2 > 2. depth is decremented once here, and the same value passes to both
			// halves.
			if (d2 > 4 * this.δ2 && depth-- > 0) {
				// The spherical midpoint is the normalised sum of the two unit vectors. Near a
				// pole, or when both ends share a longitude, atan2(b, a) is unreliable, so the
				// longitudes are averaged instead.
				double a = a0 + a1, b = b0 + b1, c = c0 + c1, m = Math.sqrt(a * a + b * b + c * c),
						φ2 = Math.asin(c /= m),
						λ2 = Math.abs(Math.abs(c) - 1) < Trigonometry.ε || Math.abs(λ0 - λ1) < Trigonometry.ε
								? (λ0 + λ1) / 2 : Math.atan2(b, a);
				double[] p = this.project.project(λ2, φ2);
				double x2 = p[0], y2 = p[1], dx2 = x2 - x0, dy2 = y2 - y0, dz = dy * dx2 - dx * dy2;
				// dz² / d2 is the squared distance of the projected midpoint from the chord. The
				// second test splits when the midpoint falls on the chord outside 0.2 to 0.8 of
				// its length.
				if (dz * dz / d2 > this.δ2 // planar distance
						|| Math.abs((dx * dx2 + dy * dy2) / d2 - .5) > .3 // midpoint close to an end
						|| a0 * a1 + b0 * b1 + c0 * c1 < COS_MIN_DISTANCE) { // angular distance
					// a and b are normalised here (c already is), and the same normalised values
					// serve the second half.
					lineTo(x0, y0, λ0, a0, b0, c0, x2, y2, λ2, a /= m, b /= m, c, depth, stream);
					stream.point(x2, y2, Double.NaN);
					lineTo(x2, y2, λ2, a, b, c, x1, y1, λ1, a1, b1, c1, depth, stream);
				}
			}
		}

	}

}
