package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.arrays.Bisector;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * d3.scale.threshold: maps a continuous domain to a range by thresholds. The domain holds n ascending thresholds
 * and the range n + 1 values: values below the first threshold map to the first range value, and so on.
 */
public class ThresholdScale extends AbstractScale<Object, Object> {

	private ArrayEx<Object> _domain;
	private ArrayEx<Object> _range;

	protected ThresholdScale(List<?> domain, List<?> range) {
		_domain = new ArrayEx<Object>(domain.toArray());
		_range = new ArrayEx<Object>(range.toArray());
	}

	/** @return the range value for the datum, or null when it is not a number or there is none */
	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		// Data that are not numbers are rejected here, so bisect only sees values that can be
		// ordered against the thresholds.
		if (Double.isNaN(ObjectConverter.toDouble(data))) {
			return null;
		}
		// The thresholds must be ascending for this index to count the thresholds below the datum.
		// Example: domain [0.5] and range [a, b] map 0.3 to index 0, so a, and 0.7 to index 1, so
		// b.
		final int i = Bisector.bisect.bisect(_domain, data);
		// A range shorter than the domain size plus one gives null for data past its end.
		return i < _range.size() ? _range.get(i) : null;
	}

	@Override
	public ArrayEx<Object> domain() {
		return _domain.slice();
	}

	@Override
	public ThresholdScale domain(List<?> domain) {
		_domain = new ArrayEx<Object>(domain.toArray());
		return this;
	}

	@Override
	public ArrayEx<Object> range() {
		return _range.slice();
	}

	@Override
	public ThresholdScale range(List<?> range) {
		_range = new ArrayEx<Object>(range.toArray());
		return this;
	}

	@Override
	public ThresholdScale copy() {
		// The constructor rebuilds both lists, so the copy and this scale do not share them.
		return new ThresholdScale(_domain, _range);
	}
}
