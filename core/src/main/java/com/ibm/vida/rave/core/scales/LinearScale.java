package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.arrays.Range;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.format.FormatPrefix;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.interpolate.UninterpolateClamp;
import com.ibm.vida.rave.core.internal.interpolate.UninterpolateNumber;
import com.ibm.vida.rave.core.internal.scales.Bilinear;
import com.ibm.vida.rave.core.internal.scales.LinearValueFunction;
import com.ibm.vida.rave.core.internal.scales.Nice;
import com.ibm.vida.rave.core.internal.scales.Polylinear;
import com.ibm.vida.rave.core.interpolate.Interpolate;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.interpolate.RoundInterpolation;
import com.ibm.vida.rave.core.locale.NumberFormat;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * d3.scale.linear: maps a continuous numeric domain to a range by linear interpolation (piecewise linear when
 * the domain and range have more than two values). The range may hold any interpolatable values, such as
 * colours; the interpolation is d3.interpolate unless set otherwise.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LinearScale extends AbstractScale {

	private static final Pattern FORMAT = Pattern.compile(NumberFormat.format_re);
	private static final LinearValueFunction BILINEAR = new Bilinear();
	private static final LinearValueFunction POLYLINEAR = new Polylinear();

	private ArrayEx<Object> _domain;
	private ArrayEx<Object> _range;
	protected InterpolatorFactory<Object> _interpolate;
	protected Boolean _clamp;
	/** The scale function: domain to range. */
	protected SingleValueFunction<Object, Object> output;
	/** The inverse function: range to domain (built on first use, the range may not be numeric). */
	protected SingleValueFunction<Object, Object> input;

	/**
	 * @param domain the domain, [0, 1] if null
	 * @param range the range, [0, 1] if null
	 * @param interpolate the range interpolation, d3.interpolate if null
	 * @param clamp whether values outside the domain are clamped, false if null
	 */
	protected LinearScale(List<Object> domain, List<Object> range, InterpolatorFactory<Object> interpolate, Boolean clamp) {
		// The domain is stored as doubles, while the range keeps its objects so it can hold
		// colours. Both are new lists, so later changes to the given lists do not reach the scale.
		_domain = numbers(domain != null ? domain : new ArrayEx<Object>(0, 1));
		_range = new ArrayEx<Object>(range != null ? range.toArray() : new Object[] { 0, 1 });
		_interpolate = interpolate != null ? interpolate : Interpolate.INSTANCE;
		_clamp = clamp != null ? clamp : Boolean.FALSE;

		// The features read self.input and the other fields at call time, so they follow every
		// rescale.
		final LinearScale self = this;
		setInvert(new InvertValueFunction<Object>() {
			@Override
			public Object getValue(Object y) {
				return self.input.getValue(y);
			}
		});
		setTicks(new TicksValueFunction() {
			@Override
			public ArrayEx<Object> getValue(Object... args) {
				return self.linearTicks(args.length > 0 ? args[0] : null);
			}
		});
		setTickFormat(new TickFormatValueFunction() {
			@Override
			public ValueFunction<Object, String> getValue(Object... args) {
				return self.linearTickFormat(args.length > 0 ? args[0] : null,
						args.length > 1 ? ObjectConverter.asString(args[1]) : null);
			}
		});
		rescale();
	}

	private LinearScale rescale() {
		// The mapping is piecewise only when both lists have more than two values, so a
		// three-value domain with a two-value range is mapped bilinearly.
		final LinearValueFunction linear = Math.min(_domain.size(), _range.size()) > 2 ? POLYLINEAR : BILINEAR;
		final InterpolatorFactory<Object> uninterpolate = _clamp ? new UninterpolateClamp() : new UninterpolateNumber();
		final List<Object> domain = _domain, range = _range;
		output = linear.getValue(domain, range, uninterpolate, _interpolate);
		// The inverse is built on first use from the lists captured here, and each rescale
		// replaces it. It always uses Interpolate.INSTANCE, so a rounding range interpolator does
		// not round inverted values.
		input = new SingleValueFunction<Object, Object>() {
			private SingleValueFunction<Object, Object> inverse;

			@Override
			public Object getValue(Object y) {
				if (inverse == null) {
					inverse = linear.getValue(range, domain, uninterpolate, Interpolate.INSTANCE);
				}
				return inverse.getValue(y);
			}
		};
		return this;
	}

	private static ArrayEx<Object> numbers(List<?> values) {
		final ArrayEx<Object> numbers = new ArrayEx<Object>();
		for (Object value : values) {
			numbers.add(ObjectConverter.toDouble(value));
		}
		return numbers;
	}

	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		return output.getValue(data);
	}

	@Override
	public ArrayEx<Object> domain() {
		return _domain.slice();
	}

	/** Set the domain; its values are taken as numbers. */
	@Override
	public LinearScale domain(List domain) {
		_domain = numbers(domain);
		return rescale();
	}

	@Override
	public ArrayEx<Object> range() {
		return _range.slice();
	}

	@Override
	public LinearScale range(List range) {
		_range = new ArrayEx<Object>(range.toArray());
		return rescale();
	}

	/** Set the range, and interpolate it with rounding to integers. */
	public LinearScale rangeRound(List range) {
		return range(range).interpolate(RoundInterpolation.INSTANCE);
	}

	public LinearScale interpolate(InterpolatorFactory<Object> interpolate) {
		_interpolate = interpolate;
		return rescale();
	}

	/** Set whether values outside the domain give values outside the range (false) or the range ends (true). */
	public LinearScale clamp(boolean clamp) {
		_clamp = clamp;
		return rescale();
	}

	/** Extend the domain to round values, for about 10 ticks. */
	public LinearScale nice() {
		return nice(null);
	}

	/** Extend the domain to round values, for about m ticks. */
	public LinearScale nice(Number m) {
		// This runs twice because the first pass can widen the domain enough to change the step.
		// The second pass works from the domain as the first pass left it.
		Nice.scaleNice(_domain, Nice.niceStep(linearTickRange(_domain, m).get(2)));
		Nice.scaleNice(_domain, Nice.niceStep(linearTickRange(_domain, m).get(2)));
		return rescale();
	}

	@Override
	public LinearScale copy() {
		return new LinearScale(_domain, _range, _interpolate, _clamp);
	}

	/**
	 * d3_scale_linearTickRange: the first tick, the end (exclusive) and the step of about m round ticks over a domain.
	 * @param domain the domain
	 * @param m the wanted number of ticks, 10 if null
	 * @return [start, stop, step]
	 */
	protected ArrayEx<Object> linearTickRange(List<Object> domain, Number m) {
		// A null or NaN count means 10.
		final double count = m == null || Double.isNaN(m.doubleValue()) ? 10 : m.doubleValue();
		final ArrayEx<Object> extent = AbstractScale.scaleExtent(domain);
		double start = ObjectConverter.toDouble(extent.get(0)), stop = ObjectConverter.toDouble(extent.get(1));
		final double span = stop - start;
		// Example: for domain [0, 35] with count 10, span/count is 3.5, so step starts at 1. Then
		// err = 10 / 35 * 1 ≈ 0.29 ≤ .35, so step becomes 5, giving ticks 0, 5, ..., 35.
		double step = Math.pow(10, Math.floor(Math.log10(span / count)));
		final double err = count / span * step;
		if (err <= .15) {
			step *= 10;
		} else if (err <= .35) {
			step *= 5;
		} else if (err <= .75) {
			step *= 2;
		}
		start = Math.ceil(start / step) * step;
		// Going half a step past the last tick keeps that tick inside the exclusive end despite
		// rounding error. For [0, 35] with step 5 the end is 37.5.
		stop = Math.floor(stop / step) * step + step * .5;
		return new ArrayEx<Object>(start, stop, step);
	}

	private ArrayEx<Object> linearTicks(Object m) {
		final ArrayEx<Object> range = linearTickRange(_domain, count(m));
		final ArrayEx<Object> ticks = new ArrayEx<Object>();
		final double step = ObjectConverter.toDouble(range.get(2));
		// A zero-width domain makes step 0 or NaN. An unusable step gives no ticks rather than an
		// endless range.
		if (step > 0 && !Double.isInfinite(step)) {
			ticks.addAll(Range.create(range.get(0), range.get(1), step));
		}
		return ticks;
	}

	/** d3_scale_linearTickFormat: a number format suited to the ticks, or the given format with a fitting precision. */
	private ValueFunction<Object, String> linearTickFormat(Object m, String format) {
		final ArrayEx<Object> range = linearTickRange(_domain, count(m));
		final double start = ObjectConverter.toDouble(range.get(0)), stop = ObjectConverter.toDouble(range.get(1));
		final double step = ObjectConverter.toDouble(range.get(2));
		if (format == null) {
			return Rave.format.create(",." + precision(step) + "f");
		}
		final Matcher match = FORMAT.matcher(format);
		if (!match.matches()) {
			return Rave.format.create(format);
		}
		// The format pattern has nine capture groups. A missing group becomes an empty string so
		// the parts can be joined back.
		final String[] parts = new String[9];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = match.group(i + 1) != null ? match.group(i + 1) : "";
		}
		// parts[7] is the precision, parts[8] the type
		if ("s".equals(parts[8])) {
			// One prefix, chosen from the larger end magnitude, scales every tick, so all labels
			// share one unit symbol. The type becomes fixed-point on the scaled value.
			final FormatPrefix prefix = Rave.formatPrefix(Math.max(Math.abs(start), Math.abs(stop)), null);
			if (parts[7].isEmpty()) {
				parts[7] = "." + precision(prefix.scale.scale(step));
			}
			parts[8] = "f";
			final ValueFunction<Object, String> f = Rave.format.create(String.join("", parts));
			return new ValueFunction<Object, String>() {
				@Override
				public String getValue(Object context, Object data, int index, int groupIndex) {
					return f.getValue(context, prefix.scale.scale(ObjectConverter.toDouble(data)), index, groupIndex) + prefix.symbol;
				}
			};
		}
		if (parts[7].isEmpty()) {
			parts[7] = "." + formatPrecision(parts[8], start, stop, step);
		}
		return Rave.format.create(String.join("", parts));
	}

	// A count that is not a Number is converted, and null is kept so the default of 10 applies.
	private static Number count(Object m) {
		return m instanceof Number ? (Number) m : m != null ? Double.valueOf(ObjectConverter.toDouble(m)) : null;
	}

	/** The number of decimals that shows a step. */
	private static int precision(double value) {
		// The +.01 stops a step a hair below a power of ten from gaining a digit. log10 of
		// 0.0999999999 is just under -1 and would floor to -2, giving precision 2 rather than 1.
		// Other examples: 0.25 gives 1, and 5 gives 0.
		return (int) -Math.floor(Math.log10(value) + .01);
	}

	private static int formatPrecision(String type, double start, double stop, double step) {
		final int p = precision(step);
		// contains is true for an empty type, hence the isEmpty check. For these types the
		// precision counts the digits between the larger end and the step, plus one except for e.
		// Example: step 10 over [0, 100] with g gives |-1 - -2| + 1 = 2.
		if ("sgpre".contains(type) && !type.isEmpty()) {
			return Math.abs(p - precision(Math.max(Math.abs(start), Math.abs(stop)))) + ("e".equals(type) ? 0 : 1);
		}
		// A % value is shown times 100, so two fewer decimals are needed: step 0.01 gives 0.
		return p - ("%".equals(type) ? 2 : 0);
	}
}
