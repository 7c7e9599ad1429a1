/*
 * Single-instance service, registered under the id "Geo", that hands each geographic operation to
 * an internal implementation class. It covers streaming GeoJSON to listeners, spherical measures,
 * great-circle interpolation and rotation, shape generators, clipping and transform listeners,
 * projection construction and path generation. Measures and generators get a new worker object on
 * each call, so no state carries between calls. Named projection factories are final fields, set
 * once when INSTANCE is created.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.RegistryService;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.geo.AlbersUsaProjection;
import com.ibm.vida.rave.core.internal.geo.ConicProjectionFactoryImpl;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener;
import com.ibm.vida.rave.core.internal.geo.GeoPathGeneratorImpl;
import com.ibm.vida.rave.core.internal.geo.MercatorPlaneProjectionFactory;
import com.ibm.vida.rave.core.internal.geo.PlaneProjectionFactoryImpl;
import com.ibm.vida.rave.core.internal.geo.ProjectionImpl;
import com.ibm.vida.rave.core.internal.geo.ProjectionMutatorImpl;
import com.ibm.vida.rave.core.internal.geo.SphericalArea;
import com.ibm.vida.rave.core.internal.geo.SphericalBounds;
import com.ibm.vida.rave.core.internal.geo.SphericalCentroid;
import com.ibm.vida.rave.core.internal.geo.SphericalInterpolation;
import com.ibm.vida.rave.core.internal.geo.SphericalLength;
import com.ibm.vida.rave.core.internal.geo.SphericalRotation;
import com.ibm.vida.rave.core.internal.geo.SphericalUtil;
import com.ibm.vida.rave.core.internal.geo.Stream;
import com.ibm.vida.rave.core.internal.geo.TransverseMercatorProjectionFactory;
import com.ibm.vida.rave.core.interpolate.Interpolator;

public final class Geo extends RegistryService {

	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final Geo INSTANCE = new Geo();

	@Override
	public String getServiceId() {
		// Identifier this service reports through RegistryService.
		return "Geo";
	}

	 private Geo() {}

	/**
	 * Stream.INSTANCE walks the GeoJSON object and drives the listener's callbacks.
	 */
	public void stream(JSONObject object, StreamListener listener) {
		Stream.INSTANCE.stream(object, listener);
	}

	public double area(JSONObject feature) {
		// A fresh SphericalArea per call, so each calculation starts with its own calculator.
		SphericalArea sphericalArea = new SphericalArea();
		return sphericalArea.calculateArea(feature);
	}

	/**
	 * Computes the bounding box of a given GeoJSON object.
	 * 
	 * @param feature GeoJSON object
	 */
	public double[][] bounds(JSONObject feature) {
		// Like area, uses a new SphericalBounds each call.
		SphericalBounds sphericalBounds = new SphericalBounds();
		return sphericalBounds.calculateBounds(feature);
	}

	public double[] centroid(JSONObject feature) {
		SphericalCentroid sphericalCentroid = new SphericalCentroid();
		return sphericalCentroid.calculateCentroid(feature);
	}

	/**
	 * Both coordinates are passed straight to SphericalUtil; nothing is checked here.
	 */
	public double distance(double[] coordinateA, double[] coordinateB) {
		return SphericalUtil.calculateDistance(coordinateA, coordinateB);
	}

	public double length(JSONObject feature) {
		SphericalLength sphericalLength = new SphericalLength();
		return sphericalLength.calculateLength(feature);
	}

	/**
	 * Returns an interpolator between the two coordinates, produced by SphericalInterpolation.
	 */
	public Interpolator<double[]> interpolate(double[] coordinateA,
			double[] coordinateB) {
		return SphericalInterpolation.newInterpolator(coordinateA,
				coordinateB);
	}

	public SphericalRotator rotation(double[] coordinate) {
		return SphericalRotation.newRotator(coordinate);
	}

	public CircleShapeGenerator circle() {
		// Each call returns an independent generator with precision 6, origin [0,0] and angle 90.
		return CircleShapeGenerator.newCircleShapeGenerator();
	}

	/**
	 * Creates a new great-arc generator.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public GreatArcShapeGenerator greatArc() {
		return GreatArcShapeGenerator.newGreatArcShapeGenerator();
	}

	public GraticuleShapeGenerator graticule() {
		return GraticuleShapeGenerator.newGraticuleShapeGenerator();
	}

	/**
	 * methods maps names to stream-state handlers; TransformStreamListenerFactory.create builds
	 * the factory from them.
	 */
	public TransformStreamListenerFactory transform(
			OMap<String, DelegatingStreamListener.BaseStreamStateHandler> methods) {
		return TransformStreamListenerFactory.create(methods);
	}

	public ClipExtentStreamListenerTransform clipExtent() {
		// The new clip extent starts at 0,0 to 960,500.
		return ClipExtentStreamListenerTransform.newClipExtent();
	}

	/**
	 * Wraps a raw point projector in a Projection.
	 */
	public Projection projection(PointProjector projetor) {
		return ProjectionImpl.newProjection(projetor);
	}

	public ProjectionMutator projectionMutator(
			PointProjectorFactory projectorFactory) {
		// Unlike projection, takes a projector factory, which ProjectionMutatorImpl uses to build
		// the mutator.
		return ProjectionMutatorImpl.newProjectionMutator(projectorFactory);
	}

	/**
	 * Mercator and transverse Mercator reuse shared singleton factories; the other plane and conic
	 * fields get factories created for this instance.
	 */
	public final PlaneProjectionFactory mercator = MercatorPlaneProjectionFactory.INSTANCE;

	public final PlaneProjectionFactory transverseMercator = TransverseMercatorProjectionFactory.INSTANCE;

	public final PlaneProjectionFactory azimuthalEqualArea = PlaneProjectionFactoryImpl
			.newAzimuthalEqualAreaProjectionFactory();

	public final PlaneProjectionFactory azimuthalEquidistant = PlaneProjectionFactoryImpl
			.newAzimuthalEquidistantProjectionFactory();

	public final ConicProjectionFactory conicEquidistant = ConicProjectionFactoryImpl
			.newConicEquidistantProjectionFactory();

	public final ConicProjectionFactory conicConformal = ConicProjectionFactoryImpl
			.newConicConformalProjectionFactory();

	public final ConicProjectionFactory conicEqualArea = ConicProjectionFactoryImpl
			.newConicEqualAreaProjectionFactory();

	/**
	 * albers and albersUsa build a new projection on every call, unlike the factory fields.
	 */
	public ConicProjection albers() {
		return AlbersUsaProjection.newAlbersProjection();
	}

	public InvertibleProjection albersUsa() {
		return AlbersUsaProjection.newAlbersUsaProjection();
	}

	public final PlaneProjectionFactory equirectangular = PlaneProjectionFactoryImpl
			.newEquirectangularProjectionFactory();

	public final PlaneProjectionFactory stereographic = PlaneProjectionFactoryImpl
			.newStereographicProjectionFactory();

	public final PlaneProjectionFactory orthographic = PlaneProjectionFactoryImpl
			.newOrthographicProjectionFactory();

	public final PlaneProjectionFactory gnomonic = PlaneProjectionFactoryImpl
			.newGnomonicProjectionFactory();

	public final PlaneProjectionFactory winkel3 = PlaneProjectionFactoryImpl
			.newWinkelTripelProjectionFactory();

	public GeoPathGenerator path() {
		// Each call returns a new path generator.
		return GeoPathGeneratorImpl.newGeoPathGenerator();
	}

}
