package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Path generator for GeoJSON that also gives area, bounds and centroid. It holds a chained
 * projection and a point radius stored as an Object; PointRadiusValueFunction is a callback taking
 * a feature and its index.
 */
public interface GeoPathGenerator extends PathGenerator<GeoPathGenerator> {
	
	@FunctionClass("getValue")
	@SwiftClosure(value="getValue")
	public static interface PointRadiusValueFunction {
		
		double getValue(JSONObject jsonObject, int index);
		
	}
		
	double area(JSONObject jsonObject);

	double[][] bounds(JSONObject jsonObject);

	double[] centroid(JSONObject jsonObject);

	Object pointRadius();
	
	GeoPathGenerator pointRadius(Object pointRadiusObject);
	
	BasicProjection projection();

	GeoPathGenerator projection(BasicProjection projection);

	
}
