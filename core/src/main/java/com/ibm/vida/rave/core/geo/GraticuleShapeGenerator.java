/*
 * Builds a graticule as one GeoJSON MultiLineString, with the extents and precision set through
 * chained setters. Each extent setter ends in precision, which recomputes the sampled latitudes of
 * the meridians and the longitudes of the parallels, so those arrays match the current extents.
 * generate emits the major meridians, then the major parallels, then the minor meridians and
 * parallels. It leaves out minor lines that fall on a major step, so no line is drawn twice.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.internal.geo.GeoShapeGeneratorUtil;
import com.ibm.vida.rave.core.internal.math.Trigonometry;


/**
 * Generates a graticule (d3.geo.graticule): meridians and parallels every minor step within the
 * minor extent, and every major step within the major extent. Angles are in degrees.
 */
@FunctionClass(value = "generate")
public final class GraticuleShapeGenerator {

	static GraticuleShapeGenerator newGraticuleShapeGenerator() {
		// Major meridians stop ε short of the poles, and the minor extent reaches ε past ±80
		// degrees of latitude.
		return new GraticuleShapeGenerator()
				.majorExtent(new double[][] { { -180, -90 + Trigonometry.ε }, { 180, 90 - Trigonometry.ε } })
				.minorExtent(new double[][] { { -180, -80 - Trigonometry.ε }, { 180, 80 + Trigonometry.ε } });
	}

	private double minorX0, minorY0, minorX1, minorY1;
	private double majorX0, majorY0, majorX1, majorY1;
	/**
	 * The major y step is 360 and the major extent lies within ±90, so the only major parallel is
	 * y = 0, since ceil((-90 + ε) / 360) * 360 = 0.
	 */
	private final double minorDx = 10, minorDy = 10, majorDx = 90, majorDy = 360;

	private double precisionValue = 2.5;
	// latitudes of the points of the meridians, longitudes of the points of the parallels
	private double[] minorMeridian, minorParallel, majorMeridian, majorParallel;

	private GraticuleShapeGenerator() {}

	/**
	 * @return a GeoJSON MultiLineString of all the meridians and parallels
	 */
	public JSONObject generate() {
		return GeoShapeGeneratorUtil.geometry("MultiLineString", lineCoordinates());
	}


	private JSONArray lineCoordinates() {
		JSONArray lines = new JSONArray();
		// ceil aligns the first line to a multiple of the step; for example, ceil((-80 - ε) / 10)
		// * 10 = -80.
		for (double x : GeoShapeGeneratorUtil.range(Math.ceil(this.majorX0 / this.majorDx) * this.majorDx, this.majorX1, this.majorDx))
			lines.add(meridian(x, this.majorMeridian));
		for (double y : GeoShapeGeneratorUtil.range(Math.ceil(this.majorY0 / this.majorDy) * this.majorDy, this.majorY1, this.majorDy))
			lines.add(parallel(y, this.majorParallel));
		// When x % 90 is near 0, a major meridian already covers x, so -90 is skipped and -80 is
		// kept.
		for (double x : GeoShapeGeneratorUtil.range(Math.ceil(this.minorX0 / this.minorDx) * this.minorDx, this.minorX1, this.minorDx))
			if (Math.abs(x % this.majorDx) > Trigonometry.ε)
				lines.add(meridian(x, this.minorMeridian));
		for (double y : GeoShapeGeneratorUtil.range(Math.ceil(this.minorY0 / this.minorDy) * this.minorDy, this.minorY1, this.minorDy))
			if (Math.abs(y % this.majorDy) > Trigonometry.ε)
				lines.add(parallel(y, this.minorParallel));
		return lines;
	}

	private static JSONArray meridian(double x, double[] ys) {
		JSONArray line = new JSONArray();
		for (double y : ys)
			line.add(GeoShapeGeneratorUtil.toJSONArray(new double[] { x, y }));
		return line;
	}

	private static JSONArray parallel(double y, double[] xs) {
		JSONArray line = new JSONArray();
		for (double x : xs)
			line.add(GeoShapeGeneratorUtil.toJSONArray(new double[] { x, y }));
		return line;
	}

	/** The steps from v0 to v1 (excluded, less ε) by dv, then v1. */
	private static double[] steps(double v0, double v1, double dv) {
		// Stopping ε short of v1 keeps a step that lands on v1 from being added before v1 itself
		// is appended.
		double[] range = GeoShapeGeneratorUtil.range(v0, v1 - Trigonometry.ε, dv);
		double[] values = new double[range.length + 1];
		System.arraycopy(range, 0, values, 0, range.length);
		values[range.length] = v1;
		return values;
	}


	public GraticuleShapeGenerator majorExtent(double[][] extent) {
		// min and max let the two corners come in either order.
		this.majorX0 = Math.min(extent[0][0], extent[1][0]);
		this.majorX1 = Math.max(extent[0][0], extent[1][0]);
		this.majorY0 = Math.min(extent[0][1], extent[1][1]);
		this.majorY1 = Math.max(extent[0][1], extent[1][1]);
		// The sample arrays depend on the extents, so they are rebuilt here.
		return precision(this.precisionValue);
	}


	public GraticuleShapeGenerator minorExtent(double[][] extent) {
		this.minorX0 = Math.min(extent[0][0], extent[1][0]);
		this.minorX1 = Math.max(extent[0][0], extent[1][0]);
		this.minorY0 = Math.min(extent[0][1], extent[1][1]);
		this.minorY1 = Math.max(extent[0][1], extent[1][1]);
		return precision(this.precisionValue);
	}


	/**
	 * @param precision the step in degrees between the points of the parallels
	 */
	public GraticuleShapeGenerator precision(double precision) {
		this.precisionValue = precision;
		// Meridians are sampled every 90 degrees of latitude whatever the precision; only the
		// parallels use the precision.
		this.minorMeridian = steps(this.minorY0, this.minorY1, 90);
		this.minorParallel = steps(this.minorX0, this.minorX1, precision);
		this.majorMeridian = steps(this.majorY0, this.majorY1, 90);
		this.majorParallel = steps(this.majorX0, this.majorX1, precision);
		return this;
	}

}
