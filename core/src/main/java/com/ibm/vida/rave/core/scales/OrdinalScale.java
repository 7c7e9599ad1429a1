package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.scales.Ranger;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * d3.scale.ordinal: maps a discrete domain to a discrete range. The range is either given explicitly (the domain
 * then grows with every new value scaled, and the range repeats when shorter than the domain) or computed from a
 * continuous interval as evenly spaced points or bands. Domain values are told apart by their string form.
 */
public class OrdinalScale extends AbstractScale<Object, Object> {

	private static final String RANGE = "range", RANGE_POINTS = "rangePoints", RANGE_BANDS = "rangeBands",
			RANGE_ROUND_BANDS = "rangeRoundBands";

	private ArrayEx<Object> _domain = new ArrayEx<Object>();
	/** The domain position (from 1) of each domain value, by its string form. */
	private Map<String, Integer> _index = new HashMap<>();
	private ArrayEx<Object> _range = new ArrayEx<Object>();
	private double _rangeBand;
	private double _rangeStep;
	private Ranger _ranger;

	protected OrdinalScale(List<?> domain, Ranger ranger) {
		_ranger = ranger;
		final OrdinalScale self = this;
		rangeBand = new RangeNumberValueFunction() {
			@Override
			public Number getValue() {
				return Double.valueOf(self._rangeBand);
			}
		};
		rangeStep = new RangeNumberValueFunction() {
			@Override
			public Number getValue() {
				return Double.valueOf(self._rangeStep);
			}
		};
		rangeExtent = new RangeExtentValueFunction() {
			@Override
			public ArrayEx<Object> getValue() {
				// This is the extent of the interval as given, or of the explicit range, not of
				// the computed band starts.
				return AbstractScale.scaleExtent(self._ranger.a);
			}
		};
		// _ranger must be set first, because domain() reads it to rebuild the range.
		domain(domain);
	}

	private static String key(Object value) {
		// Values with the same string form share one domain position. A null string form gives the
		// key "null".
		return String.valueOf(ObjectConverter.toString(value));
	}

	/**
	 * @return the range value of the datum; with an explicit range, a new datum is added to the domain
	 */
	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		Integer i = _index.get(key(data));
		if (i == null) {
			// Only an explicit range grows the domain. With a computed range, an unknown datum
			// maps to null.
			if (!RANGE.equals(_ranger.t)) {
				return null;
			}
			_domain.add(data);
			i = _domain.size();
			_index.put(key(data), i);
		}
		// The range repeats: with three range values, the fourth domain value (position 4) gets
		// range index 0. An empty range gives null.
		return _range.isEmpty() ? null : _range.get((i - 1) % _range.size());
	}

	@Override
	public ArrayEx<Object> domain() {
		return _domain.slice();
	}

	/** Set the domain (duplicates are dropped), and recompute a computed range for it. */
	@Override
	public OrdinalScale domain(List<?> domain) {
		_domain = new ArrayEx<Object>();
		_index = new HashMap<>();
		for (Object value : domain) {
			final String key = key(value);
			if (!_index.containsKey(key)) {
				_domain.add(value);
				_index.put(key, _domain.size());
			}
		}
		// This reapplies the last range kind over its interval, so a computed range matches the
		// new domain size. An explicit range is kept as it was.
		return range(_ranger, _ranger.a);
	}

	/** Set the range of the kind and paddings of the ranger over the interval (or explicit range) x. */
	private OrdinalScale range(Ranger ranger, List<?> x) {
		switch (ranger.t) {
		case RANGE_POINTS:
			return rangePoints(x, ranger.padding);
		case RANGE_BANDS:
			return rangeBands(x, ranger.padding, ranger.outerPadding);
		case RANGE_ROUND_BANDS:
			return rangeRoundBands(x, ranger.padding, ranger.outerPadding);
		default:
			return range(x);
		}
	}

	@Override
	public ArrayEx<Object> range() {
		return _range.slice();
	}

	/** Set an explicit range. */
	@Override
	public OrdinalScale range(List<?> range) {
		_range = new ArrayEx<Object>(range.toArray());
		_rangeBand = 0;
		_rangeStep = 0;
		// The range is recorded as the ranger so a later domain() keeps it.
		_ranger = new Ranger(RANGE, _range.slice(), 0, 0);
		return this;
	}

	/**
	 * Set the range to evenly spaced points over an interval.
	 * @param x the interval [start, stop]
	 * @param padding the space before the first and after the last point, in steps between points (0 if null)
	 */
	public OrdinalScale rangePoints(List<?> x, Number padding) {
		final double p = padding != null ? padding.doubleValue() : 0;
		double start = ObjectConverter.toDouble(x.get(0));
		final double stop = ObjectConverter.toDouble(x.get(1));
		final double step;
		// With fewer than two values, a single point sits in the middle: [0, 100] gives 50.
		if (_domain.size() < 2) {
			start = (start + stop) / 2;
			step = 0;
		} else {
			// Example: [0, 100] with five values and padding 1 gives step 20 and points 10, 30,
			// 50, 70, 90. Padding 0 gives 0, 25, ..., 100.
			step = (stop - start) / (_domain.size() - 1 + p);
		}
		_range = steps(start + step * p / 2, step);
		_rangeBand = 0;
		_rangeStep = step;
		_ranger = new Ranger(RANGE_POINTS, new ArrayEx<Object>(x.toArray()), p, 0);
		return this;
	}

	/**
	 * Set the range to evenly spaced bands over an interval; the range values are the band starts.
	 * @param x the interval [start, stop] (reversed when stop &lt; start)
	 * @param padding the space between bands, as a fraction of a step (0 if null)
	 * @param outerPadding the space before the first and after the last band, in steps (padding if null)
	 */
	public OrdinalScale rangeBands(List<?> x, Number padding, Number outerPadding) {
		return bands(RANGE_BANDS, x, padding, outerPadding);
	}

	/** As {@link #rangeBands(List, Number, Number)}, with the band starts and widths rounded to whole pixels. */
	public OrdinalScale rangeRoundBands(List<?> x, Number padding, Number outerPadding) {
		return bands(RANGE_ROUND_BANDS, x, padding, outerPadding);
	}

	private OrdinalScale bands(String type, List<?> x, Number padding, Number outerPadding) {
		final double p = padding != null ? padding.doubleValue() : 0;
		final double op = outerPadding != null ? outerPadding.doubleValue() : p;
		final double x0 = ObjectConverter.toDouble(x.get(0)), x1 = ObjectConverter.toDouble(x.get(1));
		final boolean reverse = x1 < x0;
		final double start = reverse ? x1 : x0, stop = reverse ? x0 : x1;
		final int n = _domain.size();
		if (RANGE_ROUND_BANDS.equals(type)) {
			// The step is whole pixels, and the leftover is split evenly before the first band.
			// Example: [0, 100] with three values and no padding gives step 33, starts 1, 34, 67
			// and band 33.
			final double step = Math.floor((stop - start) / (n - p + 2 * op));
			_range = steps(start + Math.round((stop - start - (n - p) * step) / 2), step);
			_rangeBand = Math.round(step * (1 - p));
			_rangeStep = step;
		} else {
			// Example: [0, 100] with four values, padding 0.5 and outer padding 0.25 gives step
			// 25, starts 6.25, 31.25, 56.25, 81.25 and band 12.5. An empty domain gives an empty
			// range.
			final double step = (stop - start) / (n - p + 2 * op);
			_range = steps(start + step * op, step);
			_rangeBand = step * (1 - p);
			_rangeStep = step;
		}
		// Bands are laid out ascending and then reversed, so for a reversed interval the first
		// domain value still gets the band nearest x0.
		if (reverse) {
			_range.reverse();
		}
		_ranger = new Ranger(type, new ArrayEx<Object>(x.toArray()), p, op);
		return this;
	}

	/** One value per domain value: start, start + step, ... */
	private ArrayEx<Object> steps(double start, double step) {
		final ArrayEx<Object> steps = new ArrayEx<Object>();
		for (int i = 0; i < _domain.size(); i++) {
			steps.add(start + step * i);
		}
		return steps;
	}

	/**
	 * Zooms this scale as a view (scale k, translation t) of the original: an ordinal scale cannot be
	 * inverted, so the original's range interval is scaled and translated instead of the domain.
	 */
	public OrdinalScale zoomRange(OrdinalScale original, double k, double t) {
		final ArrayEx<Object> x = new ArrayEx<Object>();
		// The original's interval is scaled, not this one's, so repeated zooms do not compound.
		// Interval [0, 100] with k = 2 and t = -50 becomes [-50, 150].
		for (Object v : original._ranger.a) {
			x.add(ObjectConverter.toDouble(v) * k + t);
		}
		return range(original._ranger, x);
	}

	@Override
	public OrdinalScale copy() {
		return new OrdinalScale(_domain, _ranger);
	}
}
