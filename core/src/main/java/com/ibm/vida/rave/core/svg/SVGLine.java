package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.internal.util.Identity;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The line generators of the rave.svg package ({@code Rave.svg.line}), with the defaults and the
 * interpolation modes that the line and area generators share.
 */
public final class SVGLine {

	/** The built-in interpolation modes, by name. */
	public static final Map<String, AbstractLineInterpolator> r2_svg_lineInterpolators = Collections
			.unmodifiableMap(AbstractLineInterpolator.createInterpolators());

	/** Linear interpolation, the default mode. */
	public static final AbstractLineInterpolator r2_svg_lineLinear = r2_svg_lineInterpolators.get("linear");

	/** The default x accessor: the first coordinate of a point or [x, y] pair. */
	public static final ValueFunction<Object, Object> DEFAULT_X_FN = new ValueFunction<Object, Object>() {
		@Override
		public Object getValue(Object context, Object data, int index, int groupIndex) {
			return coordinate(data, 0);
		}
	};

	/** The default y accessor: the second coordinate of a point or [x, y] pair. */
	public static final ValueFunction<Object, Object> DEFAULT_Y_FN = new ValueFunction<Object, Object>() {
		@Override
		public Object getValue(Object context, Object data, int index, int groupIndex) {
			return coordinate(data, 1);
		}
	};

	/** The default defined accessor: every data point is defined. */
	public static final ValueFunction<Object, Boolean> DEFAULT_DEFINED_FN = new ValueFunction<Object, Boolean>() {
		@Override
		public Boolean getValue(Object context, Object data, int index, int groupIndex) {
			// Always true, so no point breaks the line unless a defined function is set.
			return Boolean.TRUE;
		}
	};

	/** Creates a line generator for cartesian data. */
	public LinePathGenerator create() {
		ValueFunction<Object, ArrayEx<?>> identity = Identity.create();
		return new LinePathGenerator(identity);
	}

	/** Creates a line generator for polar data (radius and angle). */
	public LineRadial.RadialLinePathGenerator radial() {
		// The radial generator brings its own polar projection.
		return new LineRadial.RadialLinePathGenerator();
	}

	/**
	 * The coordinate of a point: a {@link Point}, a list or an array holding [x, y].
	 * 
	 * @param d the point
	 * @param i 0 for x, 1 for y
	 */
	static double coordinate(Object d, int i) {
		if (d instanceof Point) {
			return i == 0 ? ((Point) d).getX() : ((Point) d).getY();
		}
		if (d instanceof List) {
			return ObjectConverter.toDouble(((List<?>) d).get(i));
		}
		if (d != null && d.getClass().isArray()) {
			return ObjectConverter.toDouble(Array.get(d, i));
		}
		return Double.NaN;
	}
}
