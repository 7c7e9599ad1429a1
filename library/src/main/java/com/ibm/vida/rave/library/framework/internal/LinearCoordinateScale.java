/*
 * Places data on a continuous linear axis through a wrapped linear scale: center maps a value
 * through the scale, and lower and upper subtract or add half the mark width. Every domain
 * adjustment rewrites only the first and last domain values. expandPixels reads the current range,
 * so its result depends on the range having been set before it is called.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;

import java.util.ArrayList;
import java.util.List;

public class LinearCoordinateScale extends CoordinateScaleImpl {

	/**
	 * Returns null for a null domain instead of building a scale.
	 */
	public static CoordinateScaleImpl create(List<Object> domain) {
		return domain != null ? new LinearCoordinateScale(domain) : null;
	}

	private final LinearScale _scale;
	/**
	 * Holds half the mark width; width() doubles it back.
	 */
	private double _width;

	private LinearCoordinateScale(List<Object> domain) {
		_scale = Rave.scale.linear().domain(domain);
		_width = 0d;
	}

	@Override
	public AbstractScale<?, ?> scale() {
		return (AbstractScale) _scale;
	}

	@Override
	public boolean isContinuous() { return true; }
	@Override
	public boolean isLinear() { return true; }

	@Override
	public CoordinateScaleImpl range(double v1, double v2, Double padding, Double outerPadding, boolean round) {
		if (round) {
			_scale.rangeRound(new ArrayEx<Object>(new Object[]{v1, v2}));
		} else {
			_scale.range(new ArrayEx<Object>(new Object[]{v1, v2}));
		}
		return this;
	}

	@Override
	public Number center(Object data) {
		return ObjectConverter.toDouble(_scale.getValue(null, data, 0, 0));
	}

	@Override
	public Number lower(Object data) {
		return ObjectConverter.toDouble(_scale.getValue(null, data, 0, 0)) - _width;
	}

	@Override
	public Number upper(Object data) {
		return ObjectConverter.toDouble(_scale.getValue(null, data, 0, 0)) + _width;
	}

	@Override
	public double width() {
		return 2.0 * _width;
	}

	@Override
	public void setWidth(double width) {
		if (width >= 0) {
			// Negative widths are ignored, and the previous half-width is kept.
			_width = width / 2.0;
		}
	}

	@Override
	public CoordinateScaleImpl nice() {
		_scale.nice();
		return this;
	}

	@Override
	public CoordinateScaleImpl nice(Number count) {
		_scale.nice(count);
		return this;
	}

	@Override
	public CoordinateScaleImpl includeZero() {
		ArrayEx<Object> d = _scale.domain();
		double d0 = ObjectConverter.toDouble(d.get(0));
		double d1 = ObjectConverter.toDouble(d.get(d.size() - 1));
		double min = Math.min(Math.min(d0, d1), 0), max = Math.max(Math.max(d0, d1), 0);
		// Keeps the domain's direction: for the descending domain [5, 2], min is 0 and max is 5,
		// so the domain becomes [5, 0].
		setEnds(d, d0 <= d1 ? min : max, d0 <= d1 ? max : min, d0, d1, false);
		return this;
	}

	@Override
	public CoordinateScaleImpl setMinValue(Object minValue) {
		if (minValue != null) {
			ArrayEx<Object> d = _scale.domain();
			d.set(0, ObjectConverter.toDouble(minValue));
			_scale.domain(d);
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl setMaxValue(Object maxValue) {
		if (maxValue != null) {
			ArrayEx<Object> d = _scale.domain();
			d.set(d.size() - 1, ObjectConverter.toDouble(maxValue));
			_scale.domain(d);
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl expandFraction(double fraction, boolean keepZero) {
		if (fraction > 0) {
			ArrayEx<Object> d = _scale.domain();
			double d0 = ObjectConverter.toDouble(d.get(0));
			double d1 = ObjectConverter.toDouble(d.get(d.size() - 1));
			// dd is negative for a descending domain, so both ends still move outward: [0, 10]
			// with fraction 0.1 becomes [-1, 11], and [10, 0] becomes [11, -1].
			double dd = fraction * (d1 - d0);
			setEnds(d, d0 - dd, d1 + dd, d0, d1, keepZero);
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl expandPixels(double pixels, boolean keepZero) {
		if (pixels > 0) {
			ArrayEx<Object> r = _scale.range();
			double dr = Math.abs(ObjectConverter.toDouble(r.get(0)) - ObjectConverter.toDouble(r.get(r.size() - 1)));
			double reduction = 2 * pixels;
			// Skips ranges no wider than twice the pixels, which would give a zero or negative
			// divisor.
			if (dr > reduction) {
				// Widening each side by pixels / (dr - 2 * pixels) of the domain leaves the old
				// ends that many pixels inside. For a 100 pixel range and 10 pixels the fraction
				// is 10 / 80 = 0.125, so the domain grows to 1.25 times its extent and 10 pixels
				// lie beyond each old end.
				return expandFraction(pixels / (dr - reduction), keepZero);
			}
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl expandZeroExtent(boolean keepZero) {
		ArrayEx<Object> d = _scale.domain();
		double d0 = ObjectConverter.toDouble(d.get(0));
		double d1 = ObjectConverter.toDouble(d.get(d.size() - 1));
		// a single value v is widened to [v - |v|, v + |v|], zero to [-1, 1]
		if (d0 == d1) {
			double delta = d0 == 0 ? 1 : Math.abs(d0);
			// keepZero is turned off for a zero value; otherwise setEnds would clamp the widened
			// [-1, 1] to [0, 0].
			setEnds(d, d0 - delta, d0 + delta, d0, d1, keepZero && d0 != 0);
		}
		return this;
	}

	/*
	 * Sets the first and last values of the domain to lo and hi; with keepZero, the domain does
	 * not extend across zero when the former ends d0, d1 did not.
	 */
	private void setEnds(ArrayEx<Object> d, double lo, double hi, double d0, double d1, boolean keepZero) {
		boolean ascending = d0 <= d1;
		double min = ascending ? lo : hi, max = ascending ? hi : lo;
		if (keepZero) {
			// With keepZero, a domain that is entirely non-negative is not widened below zero: [2,
			// 10] expanded to [-2, 14] stays at [0, 14].
			if (Math.min(d0, d1) >= 0 && min < 0) {
				min = 0;
			}
			if (Math.max(d0, d1) <= 0 && max > 0) {
				max = 0;
			}
		}
		d.set(0, ascending ? min : max);
		d.set(d.size() - 1, ascending ? max : min);
		_scale.domain(d);
	}

	@Override
	public List<Object> rangeExtent() {
		List<Object> range = _scale.range();
		List<Object> rangeExtent = new ArrayList<>();
		// Gives the range ends in reversed order, with the last value first.
		rangeExtent.add(range.get(range.size() - 1));
		rangeExtent.add(range.get(0));
		return rangeExtent;
	}
}
