/*
 * Wraps a core date-time scale as a continuous coordinate scale. The domain is a pair of dates,
 * and range maps it onto two pixel endpoints. center, lower and upper then turn a date into a
 * pixel position, offset by a stored half-width. The expand methods rewrite the domain in
 * milliseconds taken from getTime. expandPixels reads the current range, so it only has an effect
 * after range has been set.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.time.DateTimeScale;
import com.ibm.vida.rave.core.time.IDate;

import java.util.ArrayList;
import java.util.List;

public class TimeCoordinateScale extends CoordinateScaleImpl {
	
	public static CoordinateScaleImpl create(List<Object> domain) {
		return domain != null ? new TimeCoordinateScale(domain) : null;
	}
	
	private final DateTimeScale _scale;
	/**
	 * Half of the width passed to setWidth. lower and upper step this far on either side of the
	 * mapped point.
	 */
	private double _width;
	
	private TimeCoordinateScale(List<Object> domain) {
		_scale = Rave.time.scale.create();
		_scale.domain(domain);
		_width = 0d;
	}

	@Override
	public AbstractScale<?, ?> scale() {
		return (AbstractScale) _scale;
	}
	
	@Override
	public boolean isContinuous() { return true; }
	@Override
	public boolean isTime() { return true; }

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
		// Negative widths are ignored and keep the previous half-width.
		if (width >= 0) {
			_width = width / 2.0;
		}
	}

	@Override
	public CoordinateScaleImpl expandFraction(double fraction, boolean keepZero)
	{
		// Widens both ends by the given fraction of the span: a span of 10,000 ms with fraction
		// 0.1 moves each end out by 1,000 ms. keepZero is not used here.
		if (fraction > 0) {
			ArrayEx<Object> d = _scale.domain();
			long d0 = ((IDate)d.get(0)).getTime();
			long d1 = ((IDate)d.get(d.size() - 1)).getTime();
			long dd = (long)Math.round(fraction * (d1 - d0));
			// Only the first and last entries are rewritten, and the list is passed back so the
			// scale takes the new bounds.
			d.set(0, new Date(d0 - dd));
			d.set(d.size() - 1, new Date(d1 + dd));
			_scale.domain(d);
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl expandPixels(double pixels, boolean keepZero)
	{
		if (pixels > 0) {
			ArrayEx<Object> r = _scale.range();
			// Pixel span of the current range, whichever direction it runs.
			double dr = Math.abs(ObjectConverter.toDouble(r.get(0)) - ObjectConverter.toDouble(r.get(r.size() - 1)));
			double reduction = 2 * pixels;
			// Converts the pixel margin into a domain fraction, measured against the space left
			// after both margins: a range of 0 to 300 with 10 pixels gives 10 / 280. Spans no
			// larger than twice the margin are left alone.
			if (dr > reduction) {
				return expandFraction(pixels / (dr - reduction), keepZero);
			}
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl expandZeroExtent(boolean keepZero)
	{
		ArrayEx<Object> d = _scale.domain();
		// Uses the smallest and largest dates rather than the first and last entries, so an
		// unordered domain is still detected as a single instant.
		List<Object> extent = Rave.extent(d.toArray());
		long d0 = ((IDate)extent.get(0)).getTime();
		long d1 = ((IDate)extent.get(1)).getTime();
		// a single point in time is widened by one second on each side
		if (d0 == d1) {
			d.set(0, new Date(d0 - 1000));
			d.set(d.size() - 1, new Date(d0 + 1000));
			_scale.domain(d);
		}
		return this;
	}

	@Override
	public CoordinateScaleImpl nice() {
		_scale.nice();
		return this;
	}

	@Override
	public List<Object> rangeExtent() {
		// Returns the range endpoints reversed, last first: a range of (0, 300) gives [300, 0].
		List<Object> range = _scale.range();
		List<Object> rangeExtent = new ArrayList<>();
		rangeExtent.add(range.get(range.size() - 1));
		rangeExtent.add(range.get(0));
		return rangeExtent;
	}
}
