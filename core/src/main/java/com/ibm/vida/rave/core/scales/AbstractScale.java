package com.ibm.vida.rave.core.scales;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * The base of the scales: a function from an input domain to an output range, usable as a value function
 * (the datum is the value to scale). The optional features of a scale (ticks, tick format, ticks in range, range
 * band, range step, range extent, invert) are function objects that are null where the scale does not have them,
 * as d3 scales lack the matching methods.
 *
 * @param <C> the type of the context of the value function
 * @param <R> the type of the scaled values
 */
public abstract class AbstractScale<C, R> implements ValueFunction<C, R> {

	/** Gives the representative values of the domain, from optional arguments such as a tick count. */
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface TicksValueFunction {
		ArrayEx<Object> getValue(Object... args);
	}

	/** Gives a function that formats tick values, from optional arguments such as a tick count and a format. */
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface TickFormatValueFunction {
		ValueFunction<Object, String> getValue(Object... args);
	}

	/** Gives the ticks that fall within the range, from optional arguments. */
	@FunctionClass("ticksInRange")
	@SwiftClosure("ticksInRange")
	public interface TicksInRangeValueFunction {
		ArrayEx<Object> ticksInRange(Object... args);
	}

	/** Maps a range value back to the domain. */
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface InvertValueFunction<T> {
		T getValue(Object y);
	}

	/** Gives a number derived from the range, such as the band width. */
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface RangeNumberValueFunction {
		Number getValue();
	}

	/** Gives the extent of the range, as [min, max]. */
	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public interface RangeExtentValueFunction {
		ArrayEx<Object> getValue();
	}

	/**
	 * These stay null unless a subclass sets them. Callers must check for null before calling,
	 * since a null means the scale lacks that feature.
	 */
	public TicksValueFunction ticks;
	public TickFormatValueFunction tickFormat;
	public TicksInRangeValueFunction ticksInRange;
	public RangeNumberValueFunction rangeBand;
	public RangeNumberValueFunction rangeStep;
	public RangeExtentValueFunction rangeExtent;
	/**
	 * This is protected, unlike the other features, so callers go through invert(Object), which
	 * throws when there is no inverse.
	 */
	protected InvertValueFunction<?> invert;

	/** @return a copy of the input domain */
	public abstract ArrayEx<Object> domain();

	/** Set the input domain. */
	public abstract AbstractScale<C, R> domain(List<?> domain);

	/** @return a copy of the output range */
	public abstract ArrayEx<Object> range();

	/** Set the output range. */
	public abstract AbstractScale<C, R> range(List<?> range);

	/** @return an independent copy of this scale */
	public abstract AbstractScale<Object, Object> copy();

	/**
	 * @param y a value of the range
	 * @return the domain value that maps to y
	 * @throws UnsupportedOperationException when this kind of scale cannot be inverted
	 */
	public Object invert(Object y) {
		// A null invert means the scale has no inverse, as with OrdinalScale, which never sets
		// one.
		if (invert == null) {
			throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be inverted");
		}
		return invert.getValue(y);
	}

	public TicksValueFunction getTicks() {
		return ticks;
	}

	protected void setTicks(TicksValueFunction ticks) {
		this.ticks = ticks;
	}

	protected void setTickFormat(TickFormatValueFunction tickFormat) {
		this.tickFormat = tickFormat;
	}

	protected void setInvert(InvertValueFunction<?> invert) {
		this.invert = invert;
	}

	public TicksInRangeValueFunction getTicksInRange() {
		return ticksInRange;
	}

	public RangeNumberValueFunction getRangeBand() {
		return rangeBand;
	}

	public RangeExtentValueFunction getRangeExtent() {
		return rangeExtent;
	}

	/**
	 * d3_scaleExtent: the first and last values of a domain or range, in ascending order.
	 * @param domain a domain or range of at least one value
	 * @return [min, max] of its end values
	 */
	public static ArrayEx<Object> scaleExtent(List<?> domain) {
		// Values are compared as doubles but returned as the original objects; at least one value
		// is needed. Example: [10, 5, 0] gives [0, 10], and a single value v gives [v, v].
		final Object start = domain.get(0), stop = domain.get(domain.size() - 1);
		return ObjectConverter.toDouble(start) < ObjectConverter.toDouble(stop)
				? new ArrayEx<Object>(start, stop) : new ArrayEx<Object>(stop, start);
	}
}
