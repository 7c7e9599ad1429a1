package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Line generator: renders a list of data points as SVG path data, one "M" segment per run of
 * defined points.
 * <p>
 * By default the x and y accessors take the coordinates of [x, y] pairs or points, every point is
 * defined, and the points are joined with straight lines (see {@link #interpolate(String)}).
 */
public class LinePathGenerator implements ValueFunction<Object, String> {
	protected ValueFunction<Object, Object> fx = SVGLine.DEFAULT_X_FN;
	protected ValueFunction<Object, Object> fy = SVGLine.DEFAULT_Y_FN;
	protected ValueFunction<Object, Boolean> definedFn = SVGLine.DEFAULT_DEFINED_FN;
	protected AbstractLineInterpolator interpolateFn = SVGLine.r2_svg_lineLinear;
	protected double tensionVal = 0.7;
	protected boolean showMissingAsGap = true;

	/** Function that projects the computed points into a new set */
	protected final ValueFunction<Object, ArrayEx<?>> projectionFn;

	public LinePathGenerator(ValueFunction<Object, ArrayEx<?>> projection) {
		this.projectionFn = projection;
	}

	/**
	 * Generates the path for a list of data points, or null when no data point is defined.
	 * 
	 * @param data the list of data points
	 */
	@Override
	public String getValue(Object context, Object data, int index, int groupIndex) {
		List<?> list = (List<?>) data;
		// Null data gives no path.
		if (list == null) {
			return null;
		}
		StringBuilder segments = new StringBuilder();
		ArrayEx<Point> points = new ArrayEx<Point>();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			Object d = list.get(i);
			// The defined function must return a non-null Boolean, because it is unboxed here.
			if (definedFn.getValue(context, d, i, -1)) {
				points.push(new Point(ObjectConverter.toDouble(fx.getValue(context, d, i, -1)),
						ObjectConverter.toDouble(fy.getValue(context, d, i, -1))));
			} else if (showMissingAsGap && points.size() > 0) {
				segment(context, segments, points);
				points = new ArrayEx<Point>();
			}
		}
		if (points.size() > 0) {
			segment(context, segments, points);
		}
		// An empty list, or one with no defined point, gives null rather than an empty path.
		return segments.length() > 0 ? segments.toString() : null;
	}

	private void segment(Object context, StringBuilder segments, ArrayEx<Point> points) {
		// Each run is projected and interpolated on its own, so a curve never joins points across
		// a gap.
		segments.append("M").append(interpolateFn.getValue(projectionFn.getValue(context, points, -1, -1), tensionVal));
	}

	/** Set the x-accessor. */
	public LinePathGenerator x(ValueFunction<Object, Object> valFn) {
		fx = valFn;
		return this;
	}

	/** Set the y-accessor. */
	public LinePathGenerator y(ValueFunction<Object, Object> valFn) {
		fy = valFn;
		return this;
	}

	/** Set whether or not a data point at an index is considered 'defined'. */
	public LinePathGenerator defined(ValueFunction<Object, Boolean> valFn) {
		definedFn = valFn;
		return this;
	}

	/**
	 * Set whether undefined data points break the line (true, the default) or are skipped, joining
	 * their defined neighbours.
	 */
	public LinePathGenerator showMissingAsGap(boolean gap) {
		showMissingAsGap = gap;
		return this;
	}


	/** Set the interpolation mode by name. An unknown name falls back to linear interpolation. */
	public LinePathGenerator interpolate(String key) {
		// A null key also falls back to linear.
		AbstractLineInterpolator fn = key == null ? null : SVGLine.r2_svg_lineInterpolators.get(key);
		interpolateFn = fn != null ? fn : SVGLine.r2_svg_lineLinear;
		return this;
	}
}
