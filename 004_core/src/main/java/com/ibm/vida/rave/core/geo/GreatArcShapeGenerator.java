package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.internal.geo.GeoShapeGeneratorUtil;
import com.ibm.vida.rave.core.internal.geo.SphericalUtil;

import java.util.Map;

/**
 * Generates the great arc between a source and a target position, as a GeoJSON LineString
 * (d3.geo.greatArc). By default the positions are the "source" and "target" entries of the datum.
 */
@FunctionClass(value = "generate")
public final class GreatArcShapeGenerator {

	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface ValueFunction {

		double[] getValue(Object... obs);

	}

	private static final ValueFunction SOURCE = new ValueFunction() {
		@Override
		public double[] getValue(Object... obs) {
			return GeoShapeGeneratorUtil.toPoint(((Map<?, ?>) obs[0]).get("source"));
		}
	};

	private static final ValueFunction TARGET = new ValueFunction() {
		@Override
		public double[] getValue(Object... obs) {
			return GeoShapeGeneratorUtil.toPoint(((Map<?, ?>) obs[0]).get("target"));
		}
	};

	static GreatArcShapeGenerator newGreatArcShapeGenerator() {
		GreatArcShapeGenerator arc = new GreatArcShapeGenerator();
		arc.sourceObject = SOURCE;
		arc.targetObject = TARGET;
		return arc;
	}

	private Object sourceObject;
	private Object targetObject;

	private GreatArcShapeGenerator() {}

	public Object source() {
		return this.sourceObject;
	}

	public GreatArcShapeGenerator source(double[] point) {
		this.sourceObject = point;
		return this;
	}

	public GreatArcShapeGenerator source(ValueFunction value) {
		this.sourceObject = value;
		return this;
	}

	public Object target() {
		return this.targetObject;
	}

	public GreatArcShapeGenerator target(double[] point) {
		this.targetObject = point;
		return this;
	}

	public GreatArcShapeGenerator target(ValueFunction value) {
		this.targetObject = value;
		return this;
	}

	private static double[] position(Object value, Object[] args) {
		return value instanceof ValueFunction ? ((ValueFunction) value).getValue(args) : (double[]) value;
	}

	public JSONObject generate(Object... args) {
		JSONArray coordinates = new JSONArray();
		coordinates.add(GeoShapeGeneratorUtil.toJSONArray(position(this.sourceObject, args)));
		coordinates.add(GeoShapeGeneratorUtil.toJSONArray(position(this.targetObject, args)));
		return GeoShapeGeneratorUtil.geometry("LineString", coordinates);
	}

	/**
	 * @return the great-arc distance between source and target, in radians
	 */
	public double distance(Object... args) {
		return SphericalUtil.calculateDistance(position(this.sourceObject, args),
				position(this.targetObject, args));
	}

}
