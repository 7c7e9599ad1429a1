package com.ibm.vida.rave.core.svg;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * Area generator renders a single path or set of disjoint paths respresenting 2-D linear data,
 * data that is described along x and y axes.
 * 
 * <p>
 * **By default an area path is generated using linear interpolation between defined data points.
 * See {@link AreaPathGenerator#interpolate} for more options.
 * <p>
 * **By default {@link #x}, {@link #x0} and {@link #x1} all use the default x accessor of
 * {@link SVGLine}. Use {@link #x} to change the accessor for both lines.
 * 
 * <p>
 * **By default {@link #y} and {@link #y1} use the default y accessor of {@link SVGLine}, while
 * {@link #y0} is the constant 0. Use {@link #y} to change the accessor for both lines.
 * 
 * <P>
 * **The area is returned as SVG path data.
 */
@FunctionClass(value = "create", contextInvocation = true)
public class AreaPathGenerator {
	/**
	 * A null accessor means the matching literal value (x0Val, y0Val, x1Val, y1Val) is used for
	 * every point, so a null fy0 makes the lower line sit at y0Val, which starts at 0.
	 */
	protected ValueFunction<Object, Object> fx0 = SVGLine.DEFAULT_X_FN;
	protected ValueFunction<Object, Object> fx1 = SVGLine.DEFAULT_X_FN;
	protected ValueFunction<Object, Object> fy0 = null;
	protected ValueFunction<Object, Object> fy1 = SVGLine.DEFAULT_Y_FN;
	protected double x0Val = 0.0;
	protected double y0Val = 0.0;
	protected double x1Val = 0.0;
	protected double y1Val = 0.0;
	protected ValueFunction<Object, Boolean> definedFn = SVGLine.DEFAULT_DEFINED_FN;
	protected AbstractLineInterpolator interpolateFn = SVGLine.r2_svg_lineLinear;
	/**
	 * interpolate() returns this field, which holds the linear key until a setter replaces it.
	 */
	protected Object interpolateKey = interpolateFn.getKey();
	protected AbstractLineInterpolator interpolateReverseFn = interpolateFn;
	protected double tensionVal = 0.7;
	/**
	 * Joins the upper line to the reversed lower line. Closed interpolators get "M", so the lower
	 * line starts its own subpath instead of being connected.
	 */
	protected String L = "L";

	/** Function that projects interpolated data points into a new set */
	protected final ValueFunction<Object, ArrayEx<?>> projectionFn;

	public AreaPathGenerator(ValueFunction<Object, ArrayEx<?>> projection) {
		this.projectionFn = projection;
	}

	/**
	 * Generates an area path from the data provided, or null when no data point is defined.
	 */
	@SwiftMethodOverload(skip = true)
	public String create(Object context, ArrayEx<?> data) {
		ArrayEx<Object> segments = new ArrayEx<Object>();

		ArrayEx<Point> points0 = new ArrayEx<Point>();
		ArrayEx<Point> points1 = new ArrayEx<Point>();

		Object d = null;
		int i = -1;
		int n = data.size();
		n = data.size();
		// These are one-element arrays so the anonymous accessors below can read the values
		// computed for the current point.
		final Double[] xa = new Double[1];
		final Double[] ya = new Double[1];

		// When both lines share an accessor, reuse the lower line's value for the upper line.
		ValueFunction<Object, Object> localFx1;
		// When both lines use the same accessor, the upper line reuses the lower line's value, so
		// each accessor runs once per datum.
		if (fx0 != null && fx0 == fx1) {
			localFx1 = new ValueFunction<Object, Object>() {
				@Override
				public Object getValue(final Object context, Object data, final int index, final int groupIndex) {
					return xa[0];
				}
			};
		} else
			localFx1 = fx1;

		ValueFunction<Object, Object> localFy1;
		if (fy0 != null && fy0 == fy1) {
			localFy1 = new ValueFunction<Object, Object>() {
				@Override
				public Object getValue(final Object context, Object data, final int index, final int groupIndex) {
					return ya[0];
				}
			};
		} else
			localFy1 = fy1;

		// Each run of consecutive defined points becomes one closed subpath, and an undefined
		// point ends the current run. For example, defined, defined, undefined, defined gives two
		// subpaths.
		while (++i < n) {
			d = data.get(i);
			if (definedFn.getValue(context, d, i, -1)) {
				// This must run before the points1 push, because the shared accessors return xa[0]
				// and ya[0].
				xa[0] = ObjectConverter.toDouble(fx0 == null ? x0Val : fx0.getValue(context, d, i, -1));
				ya[0] = ObjectConverter.toDouble(fy0 == null ? y0Val : fy0.getValue(context, d, i, -1));

				points0.push(new Point(xa[0], ya[0]));

				points1.push(new Point(ObjectConverter.toDouble(localFx1 == null ? x1Val : localFx1.getValue(context,
						d, i, -1)), ObjectConverter.toDouble(localFy1 == null ? y1Val : localFy1.getValue(context, d,
						i, -1))));

			} else if (points0.size() > 0) {
				// A subpath is "M", then the upper line forward, then L, then the lower line
				// backward, then "Z". This closes the area between the two lines.
				segments.push("M", interpolateFn.getValue((ArrayEx<Point>) projectionFn.getValue(context, points1, -1,
						-1), tensionVal), L, interpolateReverseFn.getValue((ArrayEx<Point>) projectionFn.getValue(
						context, points0.reverse(), -1, -1), tensionVal), "Z");
				// New arrays are created so the next run does not reuse points that were already
				// emitted.
				points0 = new ArrayEx<Point>();
				points1 = new ArrayEx<Point>();
			}
		}

		// Emits the last run, which no undefined point followed.
		if (points0.size() > 0) {
			segments.push("M", interpolateFn.getValue((ArrayEx<Point>) projectionFn.getValue(context, points1, -1, -1),
					tensionVal), L, interpolateReverseFn.getValue((ArrayEx<Point>) projectionFn.getValue(context,
					points0.reverse(), -1, -1), tensionVal), "Z");
		}

		// Empty data, or data with no defined point, gives null rather than an empty string.
		return segments.size() > 0 ? segments.join("") : null;
	}

	/**
	 * Get the current x-Accessor value where a value of a datapoint is expected to represent an x
	 * coordinate.
	 */
	public Object x() {
		// The upper accessor stands in for both x accessors.
		if (fx1 != null)
			return fx1;
		return x1Val;
	}

	/** Set all x-Accessors to a constant, literal value. */
	public AreaPathGenerator x(double xVal) {
		fx1 = null;
		fx0 = null;
		this.x1Val = xVal;
		this.x0Val = xVal;
		return this;
	}

	/** Set all x-Accessors to the same function. */
	public AreaPathGenerator x(ValueFunction<Object, Object> valFn) {
		// Both lines get the same instance, which is what lets create reuse the lower value for
		// the upper line.
		fx0 = fx1 = valFn;
		return this;
	}

	/** Get the value for a lower x-accessor. */
	public Object x0() {
		if (fx0 != null)
			return fx0;
		return x0Val;
	}

	/** Set the value for a lower x-Accessor to a literal, constant. */
	public AreaPathGenerator x0(double xVal) {
		fx0 = null;
		this.x0Val = xVal;
		return this;
	}

	/** Set the x-Accessor for for the lower line */
	public AreaPathGenerator x0(ValueFunction<Object, Object> valFn) {
		fx0 = valFn;
		return this;
	}

	/** Get the value for a upper x-accessor. */
	public Object x1() {
		if (fx1 != null)
			return fx1;
		return x1Val;
	}

	/** Set the value for a upper x-Accessor to a literal, constant. */
	public AreaPathGenerator x1(double xVal) {
		fx1 = null;
		this.x1Val = xVal;
		return this;
	}

	/** Set the x-Accessor for for the upper line. */
	public AreaPathGenerator x1(ValueFunction<Object, Object> valFn) {
		fx1 = valFn;
		return this;
	}

	/** Get current y-accessor for all y-accessors. */
	public Object y() {
		if (fy1 != null)
			return fy1;
		return y1Val;
	}

	/** Set all y-accessors to a specific, literal value. */
	public AreaPathGenerator y(double yVal) {
		y0Val = y1Val = yVal;
		fy1 = fy0 = null;
		return this;
	}

	/** Set the y-accessor for all lines. */
	public AreaPathGenerator y(ValueFunction<Object, Object> valFn) {
		// Both lines get the same instance, so create evaluates it once per point.
		fy1 = fy0 = valFn;
		return this;
	}

	/** Get current value for lower y0 accesor. */
	public Object y0() {
		if (fy0 != null)
			return fy0;
		return y0Val;
	}

	/** Set the lower y-accessor value to a constant. */
	public AreaPathGenerator y0(double yVal) {
		fy0 = null;
		y0Val = yVal;
		return this;
	}

	/** Set the value of a lower y accessor. */
	public AreaPathGenerator y0(ValueFunction<Object, Object> valFn) {
		fy0 = valFn;
		return this;
	}

	/** Get the current upper y-accessor. */
	public Object y1() {
		if (fy1 != null)
			return fy1;
		return y1Val;
	}

	/** Set the current upper y-accessor to a constant value. */
	public AreaPathGenerator y1(double yVal) {
		fy1 = null;
		y1Val = yVal;
		return this;
	}

	/** Set the upper y-accessor for the upper line. */
	public AreaPathGenerator y1(ValueFunction<Object, Object> valFn) {
		fy1 = valFn;
		return this;
	}

	/** Get whether or not a value at the index is considered 'defined'. */
	public ValueFunction<Object, Boolean> defined() {
		return definedFn;
	}

	/** Set whether or not a value at the index is considered 'defined'. */
	public AreaPathGenerator defined(ValueFunction<Object, Boolean> valFn) {
		definedFn = valFn;
		return this;
	}

	/** Get the current interpolation tension factor. */
	public double tension() {
		return tensionVal;
	}

	/**
	 * Set the current interpolation tension factor.
	 * 
	 * The tension value is passed to the interpolator when the path is generated.
	 */
	public AreaPathGenerator tension(double tensionNewVal) {
		tensionVal = tensionNewVal;
		return this;
	}

	/**
	 * Get the interpolation key, or the interpolation function if one was set directly.
	 */
	public Object interpolate() {
		return interpolateKey;
	}

	/**
	 * Set the interpolation mode by key. An unknown key falls back to linear interpolation.
	 */
	public AreaPathGenerator interpolate(String key) {
		this.interpolateKey = key;
		// An unknown key gets null from the lookup, which triggers the linear fallback below.
		interpolateFn = SVGLine.r2_svg_lineInterpolators.get(key);

		if (interpolateFn == null) {
			interpolateFn = SVGLine.r2_svg_lineLinear;
			interpolateKey = interpolateFn.getKey();
		}

		// The lower line is drawn in reverse order, so it uses the interpolator's reverse form
		// when there is one.
		interpolateReverseFn = interpolateFn.getReverse() != null ? interpolateFn.getReverse() : interpolateFn;

		L = interpolateFn.isClosed() ? "M" : "L";
		return this;
	}

	/** Set an interpolation function to be used */
	public AreaPathGenerator interpolate(AbstractLineInterpolator valFn) {
		// The key becomes the function itself, so interpolate() returns this object, not a string.
		interpolateKey = interpolateFn = valFn;
		interpolateReverseFn = interpolateFn.getReverse() != null ? interpolateFn.getReverse() : interpolateFn;
		L = interpolateFn.isClosed() ? "M" : "L";
		return this;
	}
}
