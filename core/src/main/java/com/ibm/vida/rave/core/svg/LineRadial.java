package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * The radial projection of the line and area generators: turns points of (radius, angle), angles
 * in radians clockwise from 12 o'clock, into cartesian points.
 */
public final class LineRadial implements ValueFunction<Object, ArrayEx<?>> {

	/**
	 * The class is stateless, so one instance is shared by the radial line and area generators.
	 */
	static final LineRadial INSTANCE = new LineRadial();

	private LineRadial() {
	}

	@Override
	public ArrayEx<?> getValue(Object context, Object data, int index, int groupIndex) {
		List<?> points = (List<?>) data;
		ArrayEx<Point> result = new ArrayEx<Point>();
		for (Object point : points) {
			// The generators store the radius as x and the angle as y.
			double r = SVGLine.coordinate(point, 0);
			// A quarter-turn shift puts angle 0 at 12 o'clock. Radius 10 at angle π/2 gives (10,
			// 0), right of the centre.
			double a = SVGLine.coordinate(point, 1) - Math.PI / 2;
			result.push(new Point(r * Math.cos(a), r * Math.sin(a)));
		}
		return result;
	}

	/**
	 * Line generator for polar data: the radius accessor takes the place of x and the angle
	 * accessor that of y.
	 */
	public static class RadialLinePathGenerator extends LinePathGenerator {

		RadialLinePathGenerator() {
			super(INSTANCE);
		}

		/** Set the radius accessor. */
		public RadialLinePathGenerator radius(ValueFunction<Object, Object> valFn) {
			x(valFn);
			return this;
		}

		/** Set a constant radius. */
		public RadialLinePathGenerator radius(final double r) {
			x(new ValueFunction<Object, Object>() {
				@Override
				public Object getValue(Object context, Object data, int index, int groupIndex) {
					return r;
				}
			});
			return this;
		}

		/** Set the angle accessor, in radians. */
		public RadialLinePathGenerator angle(ValueFunction<Object, Object> valFn) {
			y(valFn);
			return this;
		}
	}
}
