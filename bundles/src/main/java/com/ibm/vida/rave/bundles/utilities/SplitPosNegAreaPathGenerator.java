package com.ibm.vida.rave.bundles.utilities;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.AreaPathGenerator;

/**
 * Area generator that draws each run of defined points as up to two closed subpaths, one for
 * positive and one for negative points. Negative points feed the positive area at the posX0/posY0
 * baseline, and positive points feed the negative area at negX0/negY0. Where no baseline function
 * is set, a point uses its own coordinates.
 */
public class SplitPosNegAreaPathGenerator extends AreaPathGenerator {
	protected SingleValueFunction<Object, Object> fPosX0 = null;
	protected SingleValueFunction<Object, Object> fNegX0 = null;
	protected SingleValueFunction<Object, Object> fPosY0 = null;
	protected SingleValueFunction<Object, Object> fNegY0 = null;
	protected SingleValueFunction<Boolean, Object> fisNeg = null;
	protected double posX0Val = 0;
	protected double negX0Val = 0;
	protected double posY0Val = 0;
	protected double negY0Val = 0;

	public static SplitPosNegAreaPathGenerator createInstance() {	
		// Identity projection: each datum is taken to be the point array itself.
		ValueFunction<Object, ArrayEx<?>> identity = new ValueFunction<Object, ArrayEx<?>>() {
			public ArrayEx<?> getValue(Object data, Object datum, int index, int groupIndex){
				return (ArrayEx<?>) datum;
			}
		};
		return new SplitPosNegAreaPathGenerator(identity);
	}

	public SplitPosNegAreaPathGenerator(ValueFunction<Object, ArrayEx<?>> projection) {
		super(projection);
	}

	/**
	 * Get x0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for positive portion of area.  The
	 * negative side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @return horizontal baseline values for positive portion of area
	 */
	public Object posX0() {
		// A baseline function, while non-null, takes precedence over the number; the numeric
		// setter clears it.
		if (fPosX0 != null)
			return fPosX0;
		else
			return posX0Val;
	}

	/**
	 * Set x0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for positive portion of area.  The
	 * negative side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param xVal x (horizontal) baseline values for positive portion of area
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator posX0(double xVal) {
		fPosX0 = null;
		posX0Val = xVal;
		return this; 
	}

	/**
	 * Set x0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for positive portion of area.  The
	 * negative side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param valFn the accessor function for data which determines the x
	 * (horizontal) baseline for the positive portion of area.
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator posX0(SingleValueFunction<Object, Object> valFn) {
		// The stored number is left unchanged; it comes back only after the number setter clears
		// this function.
		fPosX0 = valFn;
		return this; 
	}

	/**
	 * Get x0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for negative portion of area.  The
	 * positive side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR negY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 * 
	 * @return horizontal baseline values for negative portion of area
	 */
	public Object negX0() {
		if (fNegX0 != null)
			return fNegX0;
		else
			return negX0Val;
	}

	/**
	 * Set x0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for negative portion of area.  The
	 * positive side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR negY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param xVal x (horizontal) baseline values for negative portion of area
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator negX0(double xVal) {
		fNegX0 = null;
		negX0Val = xVal;
		return this; 
	}

	/**
	 * Set x0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of horizontal baseline for negative portion of area.  The
	 * positive side is determined by x0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR negY0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param valFn the accessor function for data which determines the x
	 * (horizontal) baseline for the negative portion of area.
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator negX0(SingleValueFunction<Object, Object> valFn) {
		fNegX0 = valFn;
		return this; 
	}

	/**
	 * Get y0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for positive portion of area.  The
	 * negative side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @return vertical baseline values for positive portion of area
	 */
	public Object posY0() {
		if (fPosY0 != null)
			return fPosY0;
		else
			return posY0Val;
	}

	/**
	 * Set y0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for positive portion of area.  The
	 * negative side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param yVal y (vertical) baseline values for positive portion of area
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator posY0(double yVal) {
		fPosY0 = null;
		posY0Val = yVal;
		return this; 
	}

	/**
	 * Set y0 value for positive portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for positive portion of area.  The
	 * negative side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param valFn the accessor function for data that determines the y
	 * (vertical) baseline for the positive portion of area.
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator posY0(SingleValueFunction<Object, Object> valFn) {
		fPosY0 = valFn;
		return this; 
	}

	/**
	 * Get y0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for negative portion of area.  The
	 * positive side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @return vertical baseline values for negative portion of area
	 */
	public Object negY0() {
		if (fNegY0 != null)
			return fNegY0;
		else
			return negY0Val;
	}

	/**
	 * Set y0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for negative portion of area.  The
	 * positive side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param yVal y (vertical) baseline values for negative portion of area
	 * @return an AreaPathGenerator instance
	 */
	public SplitPosNegAreaPathGenerator negY0(double yVal) {
		fNegY0 = null;
		negY0Val = yVal;
		return this; 
	}

	/**
	 * Set y0 value for negative portion of area.
	 * 
	 * <p>
	 * Determine curve of vertical baseline for negative portion of area.  The
	 * positive side is determined by y0.  The function may return a number value
	 * or special accessor function for the data.
	 * <p>
	 * <b>Only use this function OR posX0, negative values are currently
	 * only supported horizontally.</b>
	 * <p>
	 *
	 * @param valFn the accessor function for data that determines the y
	 * (vertical) baseline for the negative portion of area.
	 * @return an Area Path instance
	 */
	public SplitPosNegAreaPathGenerator negY0(SingleValueFunction<Object, Object> valFn) {
		fNegY0 = valFn;
		return this; 
	}

	/**
	 * Declare if data should be positive or negative.
	 * 
	 * <p>
	 * The isNegative function returns a boolean value which declares whether the
	 * current data point is in the positive or negative portion of area.
	 * <p>
	 *
	 * @param valFn accessor function that returns a boolean
	 *
	 * @return an Area Path instance
	 */
	public SplitPosNegAreaPathGenerator isNegative(SingleValueFunction<Boolean, Object> valFn) {
		// Must be set before createSplitPosNeg, which calls it with the raw datum for every
		// defined point and casts the result to Boolean.
		fisNeg = valFn;
		return this;
	}

	/**
	 * Builds one path string from all runs of defined points; undefined points split runs. Returns
	 * null when nothing is drawn, e.g. for empty or all-undefined data.
	 */
	public String createSplitPosNeg(Object data, ArrayEx<?> datum) {

		ArrayEx<Object> segments = new ArrayEx<Object>();
		ArrayEx<Point> posPoints0 = new ArrayEx<Point>();
		ArrayEx<Point> posPoints1 = new ArrayEx<Point>();
		ArrayEx<Point> negPoints0 = new ArrayEx<Point>();
		ArrayEx<Point> negPoints1 = new ArrayEx<Point>();

		Object d = null;
		int i=-1, n= datum.size();
		// One-element holders let the anonymous accessors below read the x0/y0 just computed for
		// the current point.
		final Double[] xa = new Double[1];
		final Double[] ya = new Double[1];

		ValueFunction<Object, Object> localFx1;
		// When x1 shares the x0 accessor, the computed x0 is reused instead of calling the
		// accessor again per point.
		if (fx0 != null && fx0 == fx1) {
			localFx1 = new ValueFunction<Object, Object>() {
				public Object getValue(Object data, Object datum, int index, int groupIndex){
					return xa[0];
				}
			};
		}
		else {
			localFx1 = fx1;
		}
		
		ValueFunction<Object, Object> localFy1;
		if (fy0 != null && fy0 == fy1) {
			localFy1 = new ValueFunction<Object, Object>() {
				public Object getValue(Object data, Object datum, int index, int groupIndex){
					return ya[0];
				}
			};
		}
		else {
			localFy1 = fy1;
		} 
		
		/* Track whether the current run of points has positive and/or
		 * negative points; the positive segment is built unless the
		 * run only has negative points.
		 */
		boolean hasPositive = false;
		boolean hasNegative = false;

		while (++i < n) {
			d = datum.get(i);
			//check for undefined values
			if (definedFn.getValue(data, d, i, -1)) {
				//compute the positions only for defined points
				xa[0] = ObjectConverter.toDouble(fx0 == null?x0Val:fx0.getValue(data, d, i, -1));
				ya[0] = ObjectConverter.toDouble(fy0 == null?y0Val:fy0.getValue(data, d, i, -1));
				
				// Without an accessor, the fixed x1Val/y1Val apply to every point.
				Double x1 = ObjectConverter.toDouble(localFx1 == null ? x1Val : localFx1.getValue(data, d, i, -1)); 
				Double y1 = ObjectConverter.toDouble(localFy1 == null ? y1Val : localFy1.getValue(data, d, i, -1));

				// A negative point goes into the negative area at its real position, and into the
				// positive area at the positive baseline.
				if ((Boolean) fisNeg.getValue(d)) {
					negPoints0.push(new Point(xa[0], ya[0]));
					negPoints1.push(new Point(x1, y1));

					posPoints0.push(new Point(ObjectConverter.toDouble(fPosX0 == null?xa[0]:fPosX0.getValue(d)),
													ObjectConverter.toDouble(fPosY0 == null?ya[0]:fPosY0.getValue(d))));
					posPoints1.push(new Point(ObjectConverter.toDouble(fPosX0 == null?x1:fPosX0.getValue(d)),
													ObjectConverter.toDouble(fPosY0 == null?y1:fPosY0.getValue(d))));

					hasNegative = true;
				} else {
					Point pos0 = new Point(xa[0], ya[0]);
					Point pos1 = new Point(x1, ObjectConverter.toDouble(localFy1 == null ? y1Val : localFy1.getValue(data, d, i, -1)));

					posPoints0.push(pos0);
					posPoints1.push(pos1);

					// A positive point goes into the negative area at the negative baseline, or at
					// its own coordinates when no baseline function is set.
					negPoints0.push(new Point(ObjectConverter.toDouble(fNegX0 == null?xa[0]:fNegX0.getValue(d)),
													ObjectConverter.toDouble(fNegY0 == null?ya[0]:fNegY0.getValue(d))));
					negPoints1.push(new Point(ObjectConverter.toDouble(fNegX0 == null?x1:fNegX0.getValue(d)),
													ObjectConverter.toDouble(fNegY0 == null?y1:fNegY0.getValue(d))));

					// Check if path has positive points
					if (pos0.getX() != pos1.getX() || pos0.getY() != pos1.getY()) {
						hasPositive = true;
					}
				}
			} else {
				// posPoints0 gets an entry for every defined point of either sign, so a non-empty
				// list means there is a run to flush. A run with no negatives is drawn as positive
				// even if flat.
				if (posPoints0.size() > 0) {
					if (hasPositive || !hasNegative) {
						buildSegment(data, segments, posPoints0, posPoints1);
					}
					if (hasNegative) {
						buildSegment(data, segments, negPoints0, negPoints1);
					}
					posPoints0 = new ArrayEx<Point>();
					posPoints1 = new ArrayEx<Point>();
					negPoints0 = new ArrayEx<Point>();
					negPoints1 = new ArrayEx<Point>();
					hasPositive = false;
					hasNegative = false;
				}
			}

		}

		// Flushes the last run; hasNegative implies the run is non-empty, so the negative area
		// needs no size check.
		if (posPoints0.size() > 0 && (hasPositive || !hasNegative)) {
			buildSegment(data, segments, posPoints0, posPoints1);
		}
		if (hasNegative) {
			buildSegment(data, segments, negPoints0, negPoints1);
		}

		return (segments.size() > 0) ? segments.join("") : null;
	}	

	/**
	 * Each segment is a closed subpath: move to the points1 line traced forward, join to the
	 * points0 line traced backward, then close with "Z".
	 */
	private void buildSegment(Object data, ArrayEx<Object> segments, ArrayEx<Point> points0, ArrayEx<Point> points1) {
		segments.push("M",
                interpolateFn.getValue(projectionFn.getValue(data, points1, -1, -1), tensionVal), L,
                interpolateReverseFn.getValue(projectionFn.getValue(data, points0.reverse(), -1, -1), tensionVal),
                "Z");
	}

}
