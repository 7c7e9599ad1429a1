package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * Helpers of the geo shape generators (circle, graticule, great arc) and of the circle clip.
 */
public final class GeoShapeGeneratorUtil {

	private GeoShapeGeneratorUtil() {}

	/**
	 * Interpolates along the small circle of the given radius about [0, 0] (d3_geo_circleInterpolate).
	 * 
	 * @param radius the angular radius, in radians
	 * @param precision the angular step, in radians
	 */
	public static GeoInterpolator newCircleInterpolator(final double radius, final double precision) {
		// The circle is centred on the point whose Cartesian x is 1; every point on it has x =
		// cos(radius).
		final double cr = Math.cos(radius), sr = Math.sin(radius);
		return new GeoInterpolator() {
			@Override
			public void interpolate(double[] fromPoint, double[] toPoint, int direction, StreamListener listener) {
				double step = direction * precision, from, to;
				if (fromPoint != null) {
					from = circleAngle(cr, fromPoint);
					to = circleAngle(cr, toPoint);
					// Shifts from by a full turn so that stepping from it in the given direction
					// reaches to.
					if (direction > 0 ? from < to : from > to)
						from += direction * Trigonometry.τ;
				} else {
					// The whole circle runs a full turn back to the start angle. The half-step
					// margin keeps the closing point despite rounding.
					from = radius + direction * Trigonometry.τ;
					to = radius - .5 * step;
				}
				for (double t = from; direction > 0 ? t > to : t < to; t -= step) {
					double[] point = SphericalUtil.spherical(new double[] { cr, -sr * Math.cos(t), -sr * Math.sin(t) });
					listener.point(point[0], point[1], Double.NaN);
				}
			}
		};
	}

	/** The angle of a point about the circle's centre, from the circle's start. */
	private static double circleAngle(double cr, double[] point) {
		double[] a = CartesianUtil.cartesian(point);
		a[0] -= cr;
		CartesianUtil.cartesianNormalize(a);
		double angle = Trigonometry.acos(-a[1]);
		// Result lies in [0, 2π). The ε shift moves an angle of exactly 0 to just under 2π.
		return ((-a[2] < 0 ? -angle : angle) + 2 * Math.PI - Trigonometry.ε) % (2 * Math.PI);
	}

	/**
	 * @param value a position as a list of numbers or a double[]
	 */
	public static double[] toPoint(Object value) {
		if (value instanceof double[])
			return (double[]) value;
		// Otherwise the value must be a list of at least two numbers; later entries are dropped.
		List<?> list = (List<?>) value;
		return new double[] { ObjectConverter.toDouble(list.get(0)), ObjectConverter.toDouble(list.get(1)) };
	}

	public static JSONArray toJSONArray(double[] point) {
		JSONArray array = new JSONArray();
		for (double coordinate : point)
			array.add(Double.valueOf(coordinate));
		return array;
	}

	public static JSONObject geometry(String type, JSONArray coordinates) {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("coordinates", coordinates);
		return json;
	}

	/**
	 * @return start, start + step, ... while less than stop (d3.range)
	 */
	public static double[] range(double start, double stop, double step) {
		// For example range(0, 1, 0.25) gives 0, 0.25, 0.5, 0.75. A span of the wrong sign gives
		// an empty array.
		int n = (int) Math.max(0, Math.ceil((stop - start) / step));
		double[] values = new double[n];
		for (int i = 0; i < n; i++)
			values[i] = start + i * step;
		return values;
	}

}
