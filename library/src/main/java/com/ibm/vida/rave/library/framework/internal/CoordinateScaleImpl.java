package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.framework.CoordinateScale;

import java.util.List;

/**
 * Base of the coordinate scales of the bundles (linear, log, time, ordinal, clustered).
 * The kind queries answer false and the domain adjustments leave the scale unchanged unless a
 * subclass supports them.
 */
public abstract class CoordinateScaleImpl implements CoordinateScale
{
	/** Rounding the bands is not used when it would leave more than this fraction of the range unused. */
	private static final double MAX_ROUNDING_LOSS = 0.1;

	@Override
	public abstract AbstractScale<?, ?> scale();

	@Override
	public boolean isContinuous() { return false; }
	@Override
	public boolean isLinear() { return false; }
	@Override
	public boolean isLogarithmic() { return false; }
	@Override
	public boolean isTime() { return false; }
	@Override
	public boolean isOrdinal() { return false; }
	@Override
	public boolean isClustered() { return false; }

	/**
	 * Sets the range from v1 to v2; band scales use the paddings (fractions of a band, null for none),
	 * rounded to whole pixels if round is true (and rounding does not waste too much of the range).
	 */
	public abstract CoordinateScaleImpl range(double v1, double v2, Double padding, Double outerPadding, boolean round);

	/**
	 * Sets the range from v1 to v2, rounded to whole pixels where possible.
	 */
	public final CoordinateScaleImpl range(double v1, double v2, Double padding, Double outerPadding)
	{
		return range(v1, v2, padding, outerPadding, true);
	}

	/**
	 * @return the extent of the range, taking the bands at both ends into account
	 */
	public abstract List<Object> rangeExtent();

	/**
	 * Sets the width of the marks placed on this scale (e.g. of the points of a continuous axis).
	 */
	public void setWidth(double width) {}

	/**
	 * For band scales: use the width set by {@link #setWidth(double)} instead of the band width.
	 */
	public void applyWidth(boolean apply) {}

	/**
	 * nice(count) falls back to this method, so overriding it alone covers both.
	 */
	public CoordinateScaleImpl nice() { return this; }

	/**
	 * Extends the domain to nice round values, for about the given number of ticks.
	 */
	public CoordinateScaleImpl nice(Number count) { return nice(); }

	/**
	 * Extends the domain to include zero.
	 */
	public CoordinateScaleImpl includeZero() { return this; }

	/**
	 * Domain bounds, ignored unless a subclass overrides these methods.
	 */
	public CoordinateScaleImpl setMinValue(Object minValue) { return this; }

	public CoordinateScaleImpl setMaxValue(Object maxValue) { return this; }

	/**
	 * Widens the domain on both ends by the fraction of its extent, not crossing zero if keepZero.
	 */
	public CoordinateScaleImpl expandFraction(double fraction, boolean keepZero) { return this; }

	/**
	 * Widens the domain so that its former ends lie the given number of pixels inside the range.
	 */
	public CoordinateScaleImpl expandPixels(double pixels, boolean keepZero) { return this; }

	/**
	 * Widens a domain made of a single value.
	 */
	public CoordinateScaleImpl expandZeroExtent(boolean keepZero) { return this; }

	/**
	 * @return for band scales, the data grouped by domain value (OrdinalCoordinateScaleDatum), or null
	 */
	public List<Object> originalDomain() { return null; }

	/**
	 * Only scales that keep an original domain store the accessor. Here it is dropped.
	 */
	public void originalDomainLabelAccessor(ValueFunction<Object, String> accessor) {}

	public ValueFunction<Object, String> originalDomainLabelAccessor() { return null; }

	/**
	 * Tells if bands from start to end for n values, with the given paddings, can be rounded to
	 * whole pixels: each band keeps at least a pixel and at most a tenth of the range is lost.
	 */
	protected static boolean useRounding(double start, double end, int n, Double padding, Double outerPadding)
	{
		if (n <= 0)
			return false;
		double p = padding != null ? padding.doubleValue() : 0d;
		double op = outerPadding != null ? outerPadding.doubleValue() : 0d;
		double span = Math.abs(end - start);
		// The span is split into n - p + 2 * op steps, the way padded ordinal bands divide it.
		double steps = n - p + 2 * op;
		// A zero span or a non-positive step count would divide by zero or give negative bands.
		if (span == 0 || steps <= 0)
			return false;
		// For example, span 100 with n 3 and padding 0.1 gives 2.9 steps of 34 pixels, losing
		// 1.4%, so it rounds. Span 10 with 8 bare bands gives 1-pixel steps losing 20%, so it does
		// not.
		double step = Math.floor(span / steps);
		return step >= 1 && (span - step * steps) / span <= MAX_ROUNDING_LOSS;
	}
}
