/*
 * A composite projection built from three conic equal-area projections: the lower 48, an Alaska
 * inset and a Hawaii inset, each clipped to its own screen rectangle. translate(ArrayEx) rebuilds
 * the three clipped point streams, which all feed one shared DelegatingStreamListener that writes
 * into the point field. project(ArrayEx) runs a coordinate through those streams in turn, and the
 * first region that emits a point supplies the result. invert(ArrayEx) chooses the region from the
 * screen position instead. scale(double) sets each region's scale and then reapplies the
 * translation, so the point streams exist only after scale or translate has been called.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.ConicProjection;
import com.ibm.vida.rave.core.geo.InvertibleProjection;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.geo.TransformStreamListener;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * The composite Albers projection of the United States (d3.geo.albersUsa): the lower 48 states,
 * with Alaska and Hawaii moved and scaled into insets below them. It has no rotation, center or
 * clipping of its own.
 */
public final class AlbersUsaProjection implements InvertibleProjection {

	/**
	 * Shrinks the inset rectangles inward so that a point on an edge shared by Alaska and Hawaii
	 * (x = -.214k) is visible in at most one of them.
	 */
	private static final double ε = Trigonometry.ε;

	/**
	 * The Albers equal-area conic projection centered on the United States (d3.geo.albers).
	 */
	public static ConicProjection newAlbersProjection() {
		ConicProjection albers = ConicProjectionFactoryImpl.newConicEqualAreaProjectionFactory().create();
		albers.rotate(new ArrayEx<Double>(96., 0.)).center(new ArrayEx<Double>(-.6, 38.7));
		albers.parallels(new ArrayEx<Double>(29.5, 45.5)).scale(1070);
		return albers;
	}

	/**
	 * The scale(1070) call is needed because scale calls translate, which creates the point
	 * streams; without it project would dereference a null lower48Point.
	 */
	public static InvertibleProjection newAlbersUsaProjection() {
		AlbersUsaProjection albersUsa = new AlbersUsaProjection();
		albersUsa.scale(1070);
		return albersUsa;
	}

	/**
	 * Sets only the longitude rotation, center and parallels; scale and translate are set later by
	 * scale(double) and translate(ArrayEx).
	 */
	private static ConicProjection inset(double rotate, double[] center, double[] parallels) {
		ConicProjection inset = ConicProjectionFactoryImpl.newConicEqualAreaProjectionFactory().create();
		inset.rotate(new ArrayEx<Double>(rotate, 0.)).center(new ArrayEx<Double>(center[0], center[1]));
		return inset.parallels(new ArrayEx<Double>(parallels[0], parallels[1]));
	}

	private final ConicProjection lower48 = newAlbersProjection();
	private final ConicProjection alaska = inset(154, new double[] { -2, 58.5 }, new double[] { 55, 65 });
	private final ConicProjection hawaii = inset(157, new double[] { -3, 19.9 }, new double[] { 8, 18 });
	/**
	 * Written by pointStream's delegate during project; it stays null when no region's clipped
	 * stream passes the point on.
	 */
	private double[] point;
	/** Receives the projected point of the point streams. */
	private final DelegatingStreamListener pointStream = new DelegatingStreamListener();
	/**
	 * Rebuilt on every translate call; these are null until scale or translate first runs.
	 */
	private StreamListener lower48Point;
	private StreamListener alaskaPoint;
	private StreamListener hawaiiPoint;

	private AlbersUsaProjection() {
		this.pointStream.setPointDelegate(new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double x, double y, double z) {
				// Keeps only x and y; z is dropped.
				AlbersUsaProjection.this.point = new double[] { x, y };
			}
		});
	}

	@Override
	public boolean supportStreaming() {
		return true;
	}

	/**
	 * @return the projected point, or null when it lies in none of the three regions
	 */
	@Override
	public ArrayEx<Double> project(ArrayEx<Double> coordinates) {
		double x = ObjectConverter.toDouble(coordinates.get(0)), y = ObjectConverter.toDouble(coordinates.get(1));
		// Reset so that a value left from an earlier call cannot be returned.
		this.point = null;
		this.lower48Point.point(x, y, Double.NaN);
		// Alaska and Hawaii are tried only when the earlier regions emitted nothing, so the lower
		// 48 wins where rectangles overlap.
		if (this.point == null)
			this.alaskaPoint.point(x, y, Double.NaN);
		if (this.point == null)
			this.hawaiiPoint.point(x, y, Double.NaN);
		return this.point == null ? null : new ArrayEx<Double>(this.point[0], this.point[1]);
	}

	@Override
	public ArrayEx<Double> invert(ArrayEx<Double> coordinates) {
		double k = this.lower48.scale();
		ArrayEx<Double> t = this.lower48.translate();
		// Normalizes to unit scale around the translation. For example, with k = 1070 and t =
		// (480, 250), the input (100, 400) gives x ≈ -0.355 and y ≈ 0.140, which lies in the
		// Alaska box.
		double x = (ObjectConverter.toDouble(coordinates.get(0)) - t.get(0)) / k,
				y = (ObjectConverter.toDouble(coordinates.get(1)) - t.get(1)) / k;
		// The boxes are the inset extents from translate without the ε margin; the untransformed
		// coordinates are passed on because each region has its own translation.
		return (y >= .12 && y < .234 && x >= -.425 && x < -.214 ? this.alaska
				: y >= .166 && y < .234 && x >= -.214 && x < -.115 ? this.hawaii : this.lower48).invert(coordinates);
	}

	/**
	 * The stream of each region, together; each clips to its region. Never valid, as the region
	 * streams change with the scale and translation.
	 */
	@Override
	public TransformStreamListener stream(StreamListener output) {
		// The region streams are built from the current scale and translation, and every event
		// goes to all three, so the output receives the union of the three clipped results.
		final StreamListener[] streams = { this.lower48.stream(output), this.alaska.stream(output),
				this.hawaii.stream(output) };
		return new TransformStreamListener(output) {
			@Override
			public void point(double x, double y, double z) {
				for (StreamListener s : streams)
					s.point(x, y, z);
			}

			@Override
			public void lineStart() {
				for (StreamListener s : streams)
					s.lineStart();
			}

			@Override
			public void lineEnd() {
				for (StreamListener s : streams)
					s.lineEnd();
			}

			@Override
			public void polygonStart() {
				for (StreamListener s : streams)
					s.polygonStart();
			}

			@Override
			public void polygonEnd() {
				for (StreamListener s : streams)
					s.polygonEnd();
			}

			@Override
			public void sphere() {
				for (StreamListener s : streams)
					s.sphere();
			}
		};
	}

	@Override
	public Double precision() {
		return this.lower48.precision();
	}

	@Override
	public Projection precision(double precision) {
		this.lower48.precision(precision);
		this.alaska.precision(precision);
		this.hawaii.precision(precision);
		return this;
	}

	@Override
	public Double scale() {
		return this.lower48.scale();
	}

	@Override
	public Projection scale(double scale) {
		this.lower48.scale(scale);
		// Alaska is drawn at 0.35 of the main scale; Hawaii uses the same scale as the lower 48.
		this.alaska.scale(scale * .35);
		this.hawaii.scale(scale);
		// Reapplies the translation because the inset offsets and the clip extents are multiples
		// of k.
		return translate(this.lower48.translate());
	}

	@Override
	public ArrayEx<Double> translate() {
		return this.lower48.translate();
	}

	@Override
	public Projection translate(ArrayEx<Double> translate) {
		// k is read from lower48, so the scale must already be set.
		double k = this.lower48.scale(), x = ObjectConverter.toDouble(translate.get(0)),
				y = ObjectConverter.toDouble(translate.get(1));
		// With k = 1000 and a translation of (0, 0), the lower 48 keeps x in -455..455 and y in
		// -238..238, and Alaska keeps x in -425..-214 and y in 120..234, less ε.
		this.lower48Point = this.lower48.translate(translate)
				.clipExtent(extent(x - .455 * k, y - .238 * k, x + .455 * k, y + .238 * k))
				.stream(this.pointStream);
		this.alaskaPoint = this.alaska.translate(new ArrayEx<Double>(x - .307 * k, y + .201 * k))
				.clipExtent(extent(x - .425 * k + ε, y + .12 * k + ε, x - .214 * k - ε, y + .234 * k - ε))
				.stream(this.pointStream);
		this.hawaiiPoint = this.hawaii.translate(new ArrayEx<Double>(x - .205 * k, y + .212 * k))
				.clipExtent(extent(x - .214 * k + ε, y + .166 * k + ε, x - .115 * k - ε, y + .234 * k - ε))
				.stream(this.pointStream);
		return this;
	}

	private static ArrayEx<ArrayEx<Double>> extent(double x0, double y0, double x1, double y1) {
		return new ArrayEx<ArrayEx<Double>>(new ArrayEx<Double>(x0, y0), new ArrayEx<Double>(x1, y1));
	}

	private static UnsupportedOperationException unsupported(String method) {
		return new UnsupportedOperationException("albersUsa has no " + method);
	}

	/**
	 * The composite has no center, rotation or clip settings of its own, so these getters and
	 * setters throw.
	 */
	@Override
	public ArrayEx<Double> center() {
		throw unsupported("center");
	}

	@Override
	public Projection center(ArrayEx<Double> center) {
		throw unsupported("center");
	}

	@Override
	public ArrayEx<Double> rotate() {
		throw unsupported("rotate");
	}

	@Override
	public Projection rotate(ArrayEx<Double> rotate) {
		throw unsupported("rotate");
	}

	@Override
	public Double clipAngle() {
		throw unsupported("clipAngle");
	}

	@Override
	public Projection clipAngle(Number angle) {
		throw unsupported("clipAngle");
	}

	@Override
	public List<? extends List<? extends Number>> clipExtent() {
		throw unsupported("clipExtent");
	}

	@Override
	public Projection clipExtent(List<? extends List<?>> extent) {
		throw unsupported("clipExtent");
	}

}
