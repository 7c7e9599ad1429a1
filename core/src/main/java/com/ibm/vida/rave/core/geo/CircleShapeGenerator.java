/*
 * Builds a GeoJSON Polygon that approximates a circle on the sphere with a given angular radius
 * around an origin. The factory sets precision 6 and origin [0,0], then calls angle(90). Each of
 * the angle and precision setters rebuilds the circle interpolator from both values, converted to
 * radians. generate resolves the origin and rotates by its negation. The interpolator then streams
 * points to a listener, which undoes that rotation, converts each point to degrees and appends it
 * to the polygon's single ring.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener;
import com.ibm.vida.rave.core.internal.geo.GeoInterpolator;
import com.ibm.vida.rave.core.internal.geo.GeoShapeGeneratorUtil;
import com.ibm.vida.rave.core.internal.geo.SphericalRotation;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

@FunctionClass(value = "generate")
public final class CircleShapeGenerator {
	
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface ValueFunction {

		/**
		 * Receives the arguments passed to generate and must return the origin as a two-element
		 * array in degrees.
		 */
		double[] getValue(Object... obs);
		
	}
	
	private static final double[] DEFAULT_ORIGIN = new double[]{0.,0.};
	
	static CircleShapeGenerator newCircleShapeGenerator() {
		CircleShapeGenerator circle = new CircleShapeGenerator();
		// precisionValue is assigned before angle() because angle() builds the interpolator from
		// the current precisionValue.
		circle.precisionValue = 6.0;
		circle.originObject = DEFAULT_ORIGIN;
		circle.angle(Integer.valueOf(90));
		return circle;
	}
	
	private double angleValue;
	private double precisionValue;	
	private GeoInterpolator interpolator;
	/**
	 * Holds either a double[] or a ValueFunction; generate tells them apart with instanceof.
	 */
	private Object originObject;
	
	private CircleShapeGenerator() {}
	
	public Object origin() {
		return this.originObject;
	}

	public CircleShapeGenerator origin(double[] point) {
		this.originObject = point;
		return this;
	}

	public CircleShapeGenerator origin(ValueFunction value) {
		this.originObject = value;
		return this;
	}
	
	public double angle() {
		return this.angleValue;
	}

	@SwiftMethodOverload(skipOverloads = "Bool") 
	public CircleShapeGenerator angle(Object value) {
		// The angle is kept in degrees for the getter, while the interpolator is given radians
		// (degrees × π/180); for 90 that is about 1.5708.
		double angle = this.angleValue = ObjectConverter
				.toDouble(value);
		// degrees to radians
		this.interpolator = GeoShapeGeneratorUtil.newCircleInterpolator(
				angle * 0.017453292519943295,
				this.precisionValue * 0.017453292519943295);
		return this;
	}

	public double precision() {
		return this.precisionValue;
	}
	
	public CircleShapeGenerator precision(double value) {
		this.interpolator = GeoShapeGeneratorUtil.newCircleInterpolator(
				this.angleValue * 0.017453292519943295,
				(this.precisionValue = ObjectConverter
						.toDouble(value))
				* 0.017453292519943295);
		return this;
	}

	public JSONObject generate(Object... args) {
		double[] o = (this.originObject instanceof ValueFunction)
				? ((ValueFunction) this.originObject).getValue(args)
				: (double[]) this.originObject;
		// Rotation by the negated origin in radians; each interpolated point goes through
		// rotate.invert, which undoes this rotation.
		final InvertiblePointProjector rotate = SphericalRotation.rotation(-o[0]
				* 0.017453292519943295, -o[1]
				* 0.017453292519943295, 0.);

		final JSONArray ring = new JSONArray();
		JSONArray coordinates = new JSONArray();
		// GeoJSON polygon coordinates are a list of rings; this polygon has exactly one, which the
		// listener fills.
		coordinates.add(ring);
		DelegatingStreamListener listener = new DelegatingStreamListener();
		listener.setPointDelegate(new DelegatingStreamListener.StreamPointStateHandler() {

			@Override
			public void handle(double lambda, double phi, double z) {
				// invert returns the point in radians, so both components are converted to degrees
				// before being stored.
				double[] invertedPoint = rotate.invert(lambda, phi);
				// radians to degrees
				invertedPoint[0] *= 57.29577951308232;
				invertedPoint[1] *= 57.29577951308232;
				ring.add(Lang.toJSONArray(Lang.toArray(Lang.asDouble(invertedPoint))));
			}
		});
		if (this.interpolator != null)
			this.interpolator.interpolate(null, null, 1, listener);
		JSONObject json = new JSONObject();
		json.put("type", "Polygon");
		json.put("coordinates", coordinates);
		return json;
	}

}
