/*
 * Maps numbers through a base-10 logarithm and hands the result to a wrapped LinearScale, so only
 * the log step and its inverse live here. The sign flag picks between log|x| and its negative
 * mirror, which lets the scale handle an all-negative domain. The domain, nice and copy methods
 * each keep the real domain in step with the linear scale's domain of logarithms. Ticks and tick
 * formats are built from the real domain's extent, one decade at a time.
 */
package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.scales.Nice;
import com.ibm.vida.rave.core.internal.scales.NiceIdentity;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * d3.scale.log: a linear scale over the logarithm (base 10) of the domain. The domain must not include or cross
 * zero; it may be all negative.
 */
public class LogScale extends AbstractScale<Object, Object> {

	/**
	 * Serves both as the logarithm base and as the number of steps per decade in the ticks.
	 */
	private static final double BASE = 10;

	/** Rounds the logarithms of a negative domain outwards. */
	private static final NiceIdentity NICE_NEGATIVE = new NiceIdentity(new Nice.ValueFunction() {
		@Override
		public Number getValue(Number x) {
			// For a negative domain the logarithms are negative: for example, -1.3 gives -2 here
			// and -1 on the other side.
			return -Math.ceil(-x.doubleValue());
		}
	}, new Nice.ValueFunction() {
		@Override
		public Number getValue(Number x) {
			return -Math.floor(-x.doubleValue());
		}
	});

	private static final NiceIdentity NICE_POSITIVE = new NiceIdentity(new Nice.ValueFunction() {
		@Override
		public Number getValue(Number x) {
			return Math.floor(x.doubleValue());
		}
	}, new Nice.ValueFunction() {
		@Override
		public Number getValue(Number x) {
			return Math.ceil(x.doubleValue());
		}
	});

	private static final ValueFunction<Object, String> DEFAULT_FORMAT = Rave.format.create(".0e");

	/** The linear scale over the logarithms of the domain. */
	private final LinearScale _linear;
	private ArrayEx<Object> _domain;
	private boolean _positive;

	/**
	 * The domain is copied as given, without number conversion, and the linear scale is not
	 * updated here. Scales.log calls domain(...) right after construction to bring the two into
	 * step.
	 */
	protected LogScale(LinearScale linear, boolean positive, List<?> domain) {
		_linear = linear;
		_positive = positive;
		_domain = new ArrayEx<Object>(domain.toArray());

		final LogScale self = this;
		setInvert(new InvertValueFunction<Object>() {
			@Override
			public Object getValue(Object y) {
				// The linear scale turns the output back into a logarithm, and pow restores the
				// sign: for a positive scale, 2 becomes 100.
				return self.pow(ObjectConverter.toDouble(self._linear.invert(y)));
			}
		});
		setTicks(new TicksValueFunction() {
			@Override
			public ArrayEx<Object> getValue(Object... args) {
				return self.logTicks();
			}
		});
		setTickFormat(new TickFormatValueFunction() {
			@Override
			public ValueFunction<Object, String> getValue(Object... args) {
				// When no tick count is given, the default format labels every tick.
				if (args.length == 0 || args[0] == null) {
					return DEFAULT_FORMAT;
				}
				final Object format = args.length > 1 ? args[1] : null;
				return self.logTickFormat(ObjectConverter.toDouble(args[0]), format == null ? DEFAULT_FORMAT
						: format instanceof ValueFunction ? (ValueFunction<Object, String>) format
								: Rave.format.create(ObjectConverter.toString(format)));
			}
		});
	}

	private double log(double x) {
		// In negative mode, -100 gives -log(100) = -2. A value of the wrong sign is clamped to 0,
		// so its logarithm is infinite.
		return (_positive ? Math.log(x < 0 ? 0 : x) : -Math.log(x > 0 ? 0 : -x)) / Math.log(BASE);
	}

	private double pow(double x) {
		// Inverse of log: in negative mode, -2 gives -(10^2) = -100.
		return _positive ? Math.pow(BASE, x) : -Math.pow(BASE, -x);
	}

	private ArrayEx<Object> logs(List<?> values) {
		final ArrayEx<Object> logs = new ArrayEx<Object>();
		for (Object value : values) {
			logs.add(log(ObjectConverter.toDouble(value)));
		}
		return logs;
	}

	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		return _linear.getValue(context, log(ObjectConverter.toDouble(data)), index, groupIndex);
	}

	@Override
	public ArrayEx<Object> domain() {
		return _domain.slice();
	}

	/** Set the domain; its values are taken as numbers, and its sign from the first value. */
	@Override
	public LogScale domain(List<?> domain) {
		_domain = new ArrayEx<Object>();
		for (Object value : domain) {
			_domain.add(ObjectConverter.toDouble(value));
		}
		// The sign must be set before logs() runs, because log() reads it.
		_positive = ObjectConverter.toDouble(_domain.get(0)) >= 0;
		_linear.domain(logs(_domain));
		return this;
	}

	@Override
	public ArrayEx<Object> range() {
		return _linear.range();
	}

	@Override
	public LogScale range(List<?> range) {
		_linear.range(range);
		return this;
	}

	/** Set the range, and interpolate it with rounding to integers. */
	public LogScale rangeRound(List<?> range) {
		_linear.rangeRound(range);
		return this;
	}

	/** Extend the domain to whole powers of ten. */
	public LogScale nice() {
		// The rounded logarithms become the linear domain, and their powers become the real
		// domain. For example, logs [0, 3] give the domain [1, 1000].
		final ArrayEx<Object> niced = Nice.scaleNice(logs(_domain), _positive ? NICE_POSITIVE : NICE_NEGATIVE);
		_linear.domain(niced);
		_domain = new ArrayEx<Object>();
		for (Object value : niced) {
			_domain.add(pow(ObjectConverter.toDouble(value)));
		}
		return this;
	}

	/** The powers of ten within the domain, with their multiples 2..9 between them. */
	private ArrayEx<Object> logTicks() {
		final ArrayEx<Object> extent = AbstractScale.scaleExtent(_domain);
		final double u = ObjectConverter.toDouble(extent.get(0)), v = ObjectConverter.toDouble(extent.get(1));
		// For the domain [2, 300], i = floor(0.301) = 0 and j = ceil(2.477) = 3. This yields 1..9,
		// 10..90, 100..900 and 1000, which are then filtered down to 2..9, 10..90, 100, 200 and
		// 300.
		int i = (int) Math.floor(log(u));
		final int j = (int) Math.ceil(log(v));
		final ArrayEx<Object> ticks = new ArrayEx<Object>();
		final int n = (int) BASE;
		// A zero bound gives an infinite logarithm, and a NaN bound gives NaN. Either case returns
		// no ticks.
		if (Double.isInfinite(Math.ceil(log(v)) - Math.floor(log(u))) || Double.isNaN(log(u) + log(v))) {
			return ticks;
		}
		final ArrayEx<Object> all = new ArrayEx<Object>();
		if (_positive) {
			for (; i < j; i++) {
				for (int k = 1; k < n; k++) {
					all.add(pow(i) * k);
				}
			}
			all.add(pow(i));
		} else {
			all.add(pow(i));
			// i is incremented before use. For the domain [-300, -2], the values start at -1000,
			// then run -900..-100, -90..-10 and -9..-1, all in ascending order.
			while (i++ < j) {
				for (int k = n - 1; k > 0; k--) {
					all.add(pow(i) * k);
				}
			}
		}
		for (Object tick : all) {
			// The cast holds because every element comes from pow(...), which yields a double.
			final double t = (Double) tick;
			if (t >= u && t <= v) {
				ticks.add(tick);
			}
		}
		return ticks;
	}

	/** A format that labels only the ticks with a leading digit up to what fits about n ticks. */
	private ValueFunction<Object, String> logTickFormat(double n, final ValueFunction<Object, String> format) {
		// k is the highest leading digit that gets a label. For n = 10 and 24 ticks, k = 100 / 24
		// ≈ 4.17, so only digits 1 through 4 are labelled.
		final double k = Math.max(1, BASE * n / logTicks().size());
		final LogScale self = this;
		return new ValueFunction<Object, String>() {
			@Override
			public String getValue(Object context, Object data, int index, int groupIndex) {
				final double d = ObjectConverter.toDouble(data);
				// This estimates the leading digit. For 300, round(2.477) = 2 gives 3. For 700,
				// round(2.845) = 3 gives 0.7, which the next step scales up to 7.
				double i = d / self.pow(Math.round(self.log(d)));
				if (i * BASE < BASE - .5) {
					i *= BASE;
				}
				return i <= k ? format.getValue(context, data, index, groupIndex) : "";
			}
		};
	}

	@Override
	public LogScale copy() {
		// The linear scale is copied, and the constructor copies the domain. This gives the copy
		// its own state and its own invert, tick and format functions.
		return new LogScale(_linear.copy(), _positive, _domain);
	}
}
