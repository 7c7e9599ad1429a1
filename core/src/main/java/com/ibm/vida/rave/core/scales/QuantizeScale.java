package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * d3.scale.quantize: divides a continuous domain [x0, x1] into as many equal segments as the range has values,
 * and maps each segment to its range value.
 */
public class QuantizeScale extends AbstractScale<Object, Object> {

	/**
	 * The domain is stored as its two ends only; domain(List) keeps the first and last values and
	 * ignores any in between.
	 */
	private double _x0;
	private double _x1;
	private ArrayEx<Object> _range;

	protected QuantizeScale(double x0, double x1, List<?> range) {
		_x0 = x0;
		_x1 = x1;
		// Built from range.toArray(), so later changes to the caller's list do not reach this
		// scale.
		_range = new ArrayEx<Object>(range.toArray());
	}

	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		// An empty range leaves last at -1, and the method then returns null.
		final int last = _range.size() - 1;
		// Example: domain [0, 1] and range [a, b] give k = 2, and the datum 0.6 gives floor(1.2) =
		// 1, so b. The datum 1 gives 2, which is clamped to last; data below x0 are clamped to 0.
		final double k = _range.size() / (_x1 - _x0);
		final double i = Math.floor(k * (ObjectConverter.toDouble(data) - _x0));
		// A NaN datum gives NaN here. When x0 == x1 and the datum equals x0, the product is 0 *
		// Infinity, which is also NaN.
		return last < 0 || Double.isNaN(i) ? null : _range.get((int) Math.max(0, Math.min(last, i)));
	}

	/** @return [x0, x1] */
	@Override
	public ArrayEx<Object> domain() {
		return new ArrayEx<Object>(_x0, _x1);
	}

	/** Set the domain from its first and last values. */
	@Override
	public QuantizeScale domain(List<?> domain) {
		_x0 = ObjectConverter.toDouble(domain.get(0));
		_x1 = ObjectConverter.toDouble(domain.get(domain.size() - 1));
		return this;
	}

	@Override
	public ArrayEx<Object> range() {
		return _range.slice();
	}

	@Override
	public QuantizeScale range(List<?> range) {
		_range = new ArrayEx<Object>(range.toArray());
		return this;
	}

	@Override
	public QuantizeScale copy() {
		return new QuantizeScale(_x0, _x1, _range);
	}
}
