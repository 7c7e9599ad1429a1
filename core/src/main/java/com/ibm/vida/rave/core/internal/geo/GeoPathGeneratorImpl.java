/*
 * Projects GeoJSON through a stream chain into listeners that write SVG text, draw, or measure.
 * projection(...) picks the StreamProjector: the identity for null, the projection's own stream
 * when it streams, and otherwise a Resample over the projection's degree-based project, fed
 * through ProjectionImpl.Radians. context(...) picks the output listener, a PathBuffer for null or
 * a PathContext, and carries the point radius across. getValue reuses cacheStream while it is a
 * valid TransformStreamListener, and both setters clear it. area, centroid and bounds build a new
 * listener and projecting stream on each call.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.BasicProjection;
import com.ibm.vida.rave.core.geo.DrawingContext;
import com.ibm.vida.rave.core.geo.GeoPathGenerator;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.geo.TransformStreamListener;
import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * The geographic path generator (d3.geo.path): projects GeoJSON and writes it as an SVG path
 * string, or draws it into a drawing context; computes the projected area, centroid and bounds.
 * Points are drawn as circles of the point radius. The default projection is albersUsa.
 */
public final class GeoPathGeneratorImpl implements GeoPathGenerator {

	/** Makes the projecting stream in front of a listener. */
	private interface StreamProjector {

		StreamListener stream(StreamListener listener);

	}

	/**
	 * Used when there is no projection: coordinates reach the listener unchanged.
	 */
	private static final StreamProjector IDENTITY = new StreamProjector() {
		@Override
		public StreamListener stream(StreamListener listener) {
			return listener;
		}
	};

	/**
	 * Holds either a double or a PointRadiusValueFunction.
	 */
	private Object pointRadius = 4.5;
	private BasicProjection projection;
	private StreamProjector projectStream;
	private DrawingContext context;
	private PathStream contextStream;
	/**
	 * Projecting stream last built in front of contextStream; null after either setter, which
	 * forces getValue to rebuild it.
	 */
	private StreamListener cacheStream;

	public static GeoPathGenerator newGeoPathGenerator() {
		// context(null) is what creates the first contextStream, which getValue and pointRadius
		// read without a null check.
		return new GeoPathGeneratorImpl().projection(AlbersUsaProjection.newAlbersUsaProjection()).context(null);
	}

	private GeoPathGeneratorImpl() {}

	/**
	 * @param data a GeoJSON object
	 * @return the SVG path string (null when empty), or the drawing context drawn into
	 */
	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		if (data != null) {
			// A radius function is evaluated for each object, with its index, before that object
			// streams.
			if (this.pointRadius instanceof PointRadiusValueFunction)
				this.contextStream.radius = ((PointRadiusValueFunction) this.pointRadius).getValue((JSONObject) data, index);
			// Any cached stream that is not a TransformStreamListener, or one that reports itself
			// no longer valid, is replaced.
			if (!(this.cacheStream instanceof TransformStreamListener) || !((TransformStreamListener) this.cacheStream).isValid())
				this.cacheStream = this.projectStream.stream(this.contextStream);
			Stream.INSTANCE.stream((JSONObject) data, this.cacheStream);
		}
		// Null data still returns the result: null from an empty PathBuffer, or the context
		// itself.
		return this.contextStream.result();
	}

	@Override
	public double area(JSONObject jsonObject) {
		PathArea area = new PathArea();
		Stream.INSTANCE.stream(jsonObject, this.projectStream.stream(area));
		// Only polygon rings add to the sum, so points and lines give 0.
		return area.sum;
	}

	@Override
	public double[] centroid(JSONObject jsonObject) {
		PathCentroid centroid = new PathCentroid();
		Stream.INSTANCE.stream(jsonObject, this.projectStream.stream(centroid));
		return centroid.centroid();
	}

	@Override
	public double[][] bounds(JSONObject jsonObject) {
		PathBounds bounds = new PathBounds();
		Stream.INSTANCE.stream(jsonObject, this.projectStream.stream(bounds));
		// Without points the infinite starting values remain: [[+∞, +∞], [−∞, −∞]].
		return new double[][] { { bounds.x0, bounds.y0 }, { bounds.x1, bounds.y1 } };
	}

	@Override
	public BasicProjection projection() {
		return this.projection;
	}

	/**
	 * @param projection a projection; one that does not stream has its lines resampled here; null
	 *        for no projection
	 */
	@Override
	public GeoPathGenerator projection(final BasicProjection projection) {
		this.projection = projection;
		if (projection == null) {
			this.projectStream = IDENTITY;
		} else if (projection instanceof Projection && projection.supportStreaming()) {
			this.projectStream = new StreamProjector() {
				@Override
				public StreamListener stream(StreamListener listener) {
					return ((Projection) projection).stream(listener);
				}
			};
		} else {
			// One Resample is built per projection call and shared by every stream made from it.
			final ProjectionImpl.Resample resample = new ProjectionImpl.Resample(new PointProjector() {
				@Override
				public double[] project(double λ, double φ) {
					// The projection takes degrees while the stream carries radians, hence the
					// conversion before project and the Radians wrapper below.
					ArrayEx<Double> p = projection.project(new ArrayEx<Double>(λ * Trigonometry.degrees, φ * Trigonometry.degrees));
					return new double[] { p.get(0), p.get(1) };
				}
			});
			this.projectStream = new StreamProjector() {
				@Override
				public StreamListener stream(StreamListener listener) {
					return new ProjectionImpl.Radians(resample.stream(listener));
				}
			};
		}
		// The cached stream was built from the old projection.
		this.cacheStream = null;
		return this;
	}

	@Override
	public DrawingContext context() {
		return this.context;
	}

	@Override
	public GeoPathGenerator context(DrawingContext context) {
		this.context = context;
		// The radius survives a change of context; the first call uses 4.5.
		double radius = this.contextStream == null ? 4.5 : this.contextStream.radius;
		this.contextStream = context == null ? new PathBuffer() : new PathContext(context);
		this.contextStream.radius = radius;
		// The cached stream ends in the old contextStream, so it must be rebuilt.
		this.cacheStream = null;
		return this;
	}

	/**
	 * Replays the path last drawn into the drawing context, when it records its actions.
	 */
	@Override
	public void draw(Path2DHandler path) {
		// Contexts that do not record their actions are ignored.
		if (this.context instanceof PathActionDrawingContext)
			((PathActionDrawingContext) this.context).draw(path);
	}

	@Override
	public Object pointRadius() {
		return this.pointRadius;
	}

	/**
	 * @param pointRadiusObject a radius, or a {@link PointRadiusValueFunction} of the object and its index
	 */
	@Override
	public GeoPathGenerator pointRadius(Object pointRadiusObject) {
		// contextStream.radius is left as it is until getValue evaluates the function.
		if (pointRadiusObject instanceof PointRadiusValueFunction) {
			this.pointRadius = pointRadiusObject;
		} else {
			double radius = ObjectConverter.toDouble(pointRadiusObject);
			// A fixed radius goes straight to contextStream so every point uses it.
			this.contextStream.radius = radius;
			this.pointRadius = radius;
		}
		return this;
	}

	/** Writes projected geometry: points as circles, lines as open paths, polygon rings closed. */
	private abstract static class PathStream extends Measure {

		double radius;
		private boolean inLine;
		private boolean firstPoint;

		abstract void circle(double x, double y);

		abstract void moveTo(double x, double y);

		abstract void lineTo(double x, double y);

		abstract void closePath();

		abstract Object result();

		@Override
		public void point(double x, double y, double z) {
			// Outside a line every point is a circle; inside one, the first point moves and later
			// points draw.
			if (!this.inLine) {
				circle(x, y);
			} else if (this.firstPoint) {
				this.firstPoint = false;
				moveTo(x, y);
			} else {
				lineTo(x, y);
			}
		}

		@Override
		public void lineStart() {
			this.inLine = true;
			this.firstPoint = true;
		}

		@Override
		public void lineEnd() {
			// A polygon ring closes; inLine stays set until polygonEnd clears it.
			if (this.inPolygon)
				closePath();
			else
				this.inLine = false;
		}

		@Override
		public void polygonEnd() {
			super.polygonEnd();
			this.inLine = false;
		}

	}

	/** Builds an SVG path string. */
	private static final class PathBuffer extends PathStream {

		private StringBuilder buffer = new StringBuilder();

		@Override
		void circle(double x, double y) {
			String r = n(this.radius);
			// Moves to the centre, steps down r, then draws two half-circle arcs up 2r and back.
			// For r = 4.5 at (10, 20) this gives M10,20m0,4.5a4.5,4.5 0 1,1 0,-9a4.5,4.5 0 1,1
			// 0,9z.
			this.buffer.append('M').append(n(x)).append(',').append(n(y)).append("m0,").append(r).append('a').append(r)
					.append(',').append(r).append(" 0 1,1 0,").append(n(-2 * this.radius)).append('a').append(r).append(',')
					.append(r).append(" 0 1,1 0,").append(n(2 * this.radius)).append('z');
		}

		/** A number as JavaScript writes it (10, not 10.0). */
		private static String n(double v) {
			return ObjectConverter.toString(v);
		}

		@Override
		void moveTo(double x, double y) {
			this.buffer.append('M').append(n(x)).append(',').append(n(y));
		}

		@Override
		void lineTo(double x, double y) {
			this.buffer.append('L').append(n(x)).append(',').append(n(y));
		}

		@Override
		void closePath() {
			this.buffer.append('Z');
		}

		@Override
		Object result() {
			if (this.buffer.length() == 0)
				return null;
			String result = this.buffer.toString();
			// The buffer is emptied so each getValue returns only its own object's path.
			this.buffer = new StringBuilder();
			return result;
		}

	}

	/** Draws into a drawing context. */
	private static final class PathContext extends PathStream {

		private final DrawingContext context;

		PathContext(DrawingContext context) {
			this.context = context;
		}

		@Override
		void circle(double x, double y) {
			// Starting at the circle's rightmost point keeps the arc from joining the previous
			// point with a line.
			this.context.moveTo(x + this.radius, y);
			this.context.arc(x, y, this.radius, 0, Trigonometry.τ);
		}

		@Override
		void moveTo(double x, double y) {
			this.context.moveTo(x, y);
		}

		@Override
		void lineTo(double x, double y) {
			this.context.lineTo(x, y);
		}

		@Override
		void closePath() {
			this.context.closePath();
		}

		@Override
		Object result() {
			return this.context;
		}

	}

	/** Base of the path writers and measuring listeners: tracks whether the lines are polygon rings. */
	private abstract static class Measure implements StreamListener {

		/**
		 * Set between polygonStart and polygonEnd; the subclasses read it to tell rings from
		 * lines.
		 */
		boolean inPolygon;

		@Override
		public void polygonStart() {
			this.inPolygon = true;
		}

		@Override
		public void polygonEnd() {
			this.inPolygon = false;
		}

		@Override
		public void sphere() {
		}

	}

	/** Sums the planar area of the polygons. */
	private static final class PathArea extends Measure {

		double sum;
		private double polygonArea;
		private boolean inRing;
		private boolean firstPoint;
		private double x00, y00, x0, y0;

		@Override
		public void polygonStart() {
			super.polygonStart();
			this.polygonArea = 0;
		}

		@Override
		public void polygonEnd() {
			super.polygonEnd();
			// Shoelace formula, taken as an absolute value so winding does not matter. For the
			// unit square (0,0), (1,0), (1,1), (0,1) the terms sum to −2, adding 1.
			this.sum += Math.abs(this.polygonArea / 2);
		}

		@Override
		public void lineStart() {
			// Only lines inside a polygon are rings that count.
			this.inRing = this.inPolygon;
			this.firstPoint = true;
		}

		@Override
		public void point(double x, double y, double z) {
			if (!this.inRing)
				return;
			if (this.firstPoint) {
				this.firstPoint = false;
				this.x00 = this.x0 = x;
				this.y00 = this.y0 = y;
			} else {
				this.polygonArea += this.y0 * x - this.x0 * y;
				this.x0 = x;
				this.y0 = y;
			}
		}

		@Override
		public void lineEnd() {
			// Re-sends the first point to add the closing edge; a ring without points adds
			// nothing.
			if (this.inRing && !this.firstPoint)
				point(this.x00, this.y00, Double.NaN);
			this.inRing = false;
		}

	}

	/** The bounds of all the projected points. */
	private static final class PathBounds extends Measure {

		double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
		double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;

		@Override
		public void point(double x, double y, double z) {
			if (x < this.x0)
				this.x0 = x;
			if (x > this.x1)
				this.x1 = x;
			if (y < this.y0)
				this.y0 = y;
			if (y > this.y1)
				this.y1 = y;
		}

		@Override
		public void lineStart() {
		}

		@Override
		public void lineEnd() {
		}

	}

	/**
	 * The planar centroid: of the polygons' areas if any, else of the lines' lengths, else of the points.
	 */
	private static final class PathCentroid extends Measure {

		private double x0Sum, y0Sum, z0Sum, x1Sum, y1Sum, z1Sum, x2Sum, y2Sum, z2Sum;
		private boolean inLine;
		private boolean inRing;
		private boolean firstPoint;
		private double x00, y00, x0, y0;

		private void addPoint(double x, double y) {
			this.x0Sum += x;
			this.y0Sum += y;
			++this.z0Sum;
		}

		@Override
		public void lineStart() {
			this.inLine = true;
			this.inRing = this.inPolygon;
			this.firstPoint = true;
		}

		@Override
		public void point(double x, double y, double z) {
			// Segments add their midpoint weighted by length. Ring edges also add the
			// polygon-centroid terms with cross product d, so the result is Σd(x0+x) / 3Σd. For
			// the unit square this gives −3 / −6 = 0.5 on each axis.
			if (this.inLine && !this.firstPoint) {
				double dx = x - this.x0, dy = y - this.y0, d = Math.sqrt(dx * dx + dy * dy);
				this.x1Sum += d * (this.x0 + x) / 2;
				this.y1Sum += d * (this.y0 + y) / 2;
				this.z1Sum += d;
				if (this.inRing) {
					d = this.y0 * x - this.x0 * y;
					this.x2Sum += d * (this.x0 + x);
					this.y2Sum += d * (this.y0 + y);
					this.z2Sum += d * 3;
				}
			} else if (this.inLine) {
				this.firstPoint = false;
				this.x00 = x;
				this.y00 = y;
			}
			// Every point is also added to the point sums, including the repeated first point that
			// closes a ring.
			addPoint(this.x0 = x, this.y0 = y);
		}

		@Override
		public void lineEnd() {
			if (this.inRing && !this.firstPoint)
				point(this.x00, this.y00, Double.NaN);
			this.inLine = this.inRing = false;
		}

		double[] centroid() {
			// The area centroid wins over the length centroid, which wins over the point mean;
			// with nothing streamed the result is [NaN, NaN].
			return this.z2Sum != 0 ? new double[] { this.x2Sum / this.z2Sum, this.y2Sum / this.z2Sum }
					: this.z1Sum != 0 ? new double[] { this.x1Sum / this.z1Sum, this.y1Sum / this.z1Sum }
					: this.z0Sum != 0 ? new double[] { this.x0Sum / this.z0Sum, this.y0Sum / this.z0Sum }
					: new double[] { Double.NaN, Double.NaN };
		}

	}

}
