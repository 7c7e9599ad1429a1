/*
 * Wraps a core logarithmic scale as a coordinate scale. create builds it from a domain list, and
 * range maps that domain onto two pixel endpoints. center, lower and upper then turn a data value
 * into a pixel position, offset by a stored half-width. Until setWidth is called, lower and upper
 * equal center. setMinValue, setMaxValue and nice rewrite the wrapped scale's domain, so later
 * lookups see the change.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LogScale;

import java.util.ArrayList;
import java.util.List;

public class LogCoordinateScale extends CoordinateScaleImpl {
	
	/**
	 * Returns null rather than a scale when the domain is null, so callers must check the result.
	 */
	public static CoordinateScaleImpl create(List<Object> domain) {
		return domain != null ? new LogCoordinateScale(domain) : null;
	}
	
	private LogScale _scale;
	/**
	 * Half of the width last passed to setWidth. lower and upper step this far on either side of
	 * the mapped point, and width doubles it back.
	 */
	private double _width;
	
	private LogCoordinateScale(List<Object> domain) {
		_scale = Rave.scale.log().domain(domain);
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
	public boolean isLogarithmic() { return true; }
	
	@Override
	public CoordinateScaleImpl range(double v1, double v2, Double padding, Double outerPadding, boolean round) {
		// Only the two endpoints are passed on; padding and outerPadding are not used by this
		// scale.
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
		// Example: a value mapping to 120 after setWidth(10) gives lower 115 and upper 125.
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
		// Negative widths are ignored and leave the previous half-width in place.
		if (width >= 0) {
			_width = width / 2.0;
		}
	}

	@Override
	public CoordinateScaleImpl nice() {
		_scale.nice();
		return this;
	}

	@Override
	public CoordinateScaleImpl setMinValue(Object minValue) {
		if (minValue == null) {
			return this;
		}

		// Only the first domain entry is replaced, converted to a double. The changed list is
		// passed back so the scale picks up the new bound.
		ArrayEx<Object> d = _scale.domain();
		d.set(0, ObjectConverter.toDouble(minValue));
		_scale.domain(d);

		return this;
	}

	@Override
	public CoordinateScaleImpl setMaxValue(Object maxValue) {
		if (maxValue == null) {
			return this;
		}

		ArrayEx<Object> d = _scale.domain();
		// The last entry is replaced with the value as given, without conversion.
		d.set(d.size() - 1, maxValue);
		_scale.domain(d);

		return this;
	}

	@Override
	public List<Object> rangeExtent() {
		// Returns the range endpoints reversed, last first: a range set as (0, 300) yields [300,
		// 0].
		List<Object> range = _scale.range();
		List<Object> rangeExtent = new ArrayList<>();
		rangeExtent.add(range.get(range.size() - 1));
		rangeExtent.add(range.get(0));
		return rangeExtent;
	}
}
