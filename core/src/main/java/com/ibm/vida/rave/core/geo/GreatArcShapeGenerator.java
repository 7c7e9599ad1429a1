package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.internal.geo.GeoShapeGeneratorUtil;

import java.util.Map;

/**
 * Generates the great arc between a source and a target position, as a GeoJSON LineString
 * (d3.geo.greatArc): the positions are the "source" and "target" entries of the datum.
 */
@FunctionClass(value = "generate")
public final class GreatArcShapeGenerator {

	/**
	 * The only way to create an instance, since the constructor is private.
	 */
	static GreatArcShapeGenerator newGreatArcShapeGenerator() {
		return new GreatArcShapeGenerator();
	}

	private GreatArcShapeGenerator() {}

	/**
	 * Expects args[0] to be a Map with "source" and "target" entries. The result is a LineString
	 * with exactly two positions, source first.
	 */
	public JSONObject generate(Object... args) {
		Map<?, ?> datum = (Map<?, ?>) args[0];
		JSONArray coordinates = new JSONArray();
		coordinates.add(GeoShapeGeneratorUtil.toJSONArray(GeoShapeGeneratorUtil.toPoint(datum.get("source"))));
		coordinates.add(GeoShapeGeneratorUtil.toJSONArray(GeoShapeGeneratorUtil.toPoint(datum.get("target"))));
		return GeoShapeGeneratorUtil.geometry("LineString", coordinates);
	}

}
