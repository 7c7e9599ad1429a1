/*
 * Wraps a core ordinal scale that splits a pixel span into equal bands, one per domain key, and
 * reports positions within those bands. range picks rounded or unrounded bands. After that,
 * center, lower and upper read each key's band start plus the current band width. An optional
 * fixed width, set through setWidth and switched on by applyWidth, replaces the band edges with a
 * span centred in the band. The class also carries the grouped original data and a label function,
 * so callers can reach the records behind each key.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

public class OrdinalCoordinateScale extends CoordinateScaleImpl {

	/**
	 * The unchecked cast lets a list of grouped datum objects be stored as the original domain.
	 */
	public static OrdinalCoordinateScale create(List<Object> domain, List<? extends Object> originalDomain) {
		return domain != null ? new OrdinalCoordinateScale(domain, (List<Object>) originalDomain) : null;
	}

	public static OrdinalCoordinateScale create(List<Object> domain) {
		return domain != null ? new OrdinalCoordinateScale(domain, null) : null;
	}

	private final OrdinalScale _scale;

	/**
	 * Half of the requested fixed width. It takes effect only while _applyWidth is true and the
	 * value is positive.
	 */
	private double _width = 0d;
	private boolean _applyWidth = false;
	private List<Object> _originalDomain;
	private ValueFunction<Object, String> _originalDomainLabelAccessor;

	private OrdinalCoordinateScale(List<Object> domain, List<Object> originalDomain) {
		_scale = Rave.scale.ordinal().domain(domain);
		_originalDomain = originalDomain;
	}

	@Override
	public AbstractScale<?, ?> scale() {
		return (AbstractScale) _scale;
	}

	@Override
	public boolean isOrdinal() { return true; }

	@Override
	public CoordinateScaleImpl range(double v1, double v2, Double padding, Double outerPadding, boolean round) {
		// useRounding decides, from the endpoints, key count and paddings, whether rounded bands
		// are used; otherwise unrounded bands are set.
		if (round && useRounding(v1, v2, _scale.domain().size(), padding, outerPadding)) {
			_scale.rangeRoundBands(new ArrayEx<Object>(new Object[]{v1, v2}), padding, outerPadding);
		} else {
			_scale.rangeBands(new ArrayEx<Object>(new Object[]{v1, v2}), padding, outerPadding);
		}
		return this;
	}

	@Override
	public Number center(Object data) {
		// A key outside the domain yields null, which is returned as is. Otherwise the band start
		// moves by half the band width: start 40 with band 20 gives 50.
		Number v = ObjectConverter.asDouble(_scale.getValue(null, data, 0, 0));
		if (v != null) {
			return v.doubleValue() + ObjectConverter.toDouble(_scale.rangeBand.getValue()) / 2.0;
		}

		return v;
	}

	@Override
	public Number lower(Object data) {
		Number v = _scale.getValue(null, data, 0, 0) != null ? Double.valueOf(ObjectConverter.toDouble(_scale.getValue(null, data, 0, 0))) : null;
		if (v != null) {
			// With a fixed width, lower is the band centre minus the half-width: start 40, band 20
			// and setWidth(8) give 50 - 4 = 46. Without it, lower is the band start.
			if (_applyWidth && _width > 0) {
				return v.doubleValue() + ObjectConverter.toDouble(_scale.rangeBand.getValue()) / 2.0 - _width;
			} else {
				return _scale.getValue(null, data, 0, 0) != null ? Double.valueOf(ObjectConverter.toDouble(_scale.getValue(null, data, 0, 0))) : null;
			}
		}

		return v;
	}

	@Override
	public Number upper(Object data) {
		Number v = ObjectConverter.asDouble(_scale.getValue(null, data, 0, 0));
		if (v != null) {
			if (_applyWidth && _width > 0) {
				return v.doubleValue() + ObjectConverter.toDouble(_scale.rangeBand.getValue()) / 2.0 + _width;
			} else {
				// Without a fixed width, upper is the band's far edge: start 40 plus band 20 gives
				// 60.
				return v.doubleValue() + ObjectConverter.toDouble(_scale.rangeBand.getValue());
			}
		}

		return v;
	}

	@Override
	public double width() {
		// Reports the fixed width only when it is in force and positive; otherwise it reports the
		// scale's band width.
		if(_applyWidth && _width > 0) {
			return 2.0 * _width;
		}

		return ObjectConverter.toDouble(_scale.rangeBand.getValue());
	}

	@Override
	public void setWidth(double width) {
		// Unlike the continuous scales, a negative width resets the half-width to zero instead of
		// keeping the old value.
		if(width >= 0) {
			_width = width/2.0;
		} else {
			_width = 0.0;
		}
	}

	@Override
	public void applyWidth(boolean apply) {
		_applyWidth = apply;
	}

	@Override
	public List<Object> originalDomain() {
		return _originalDomain;
	}

	@Override
	public void originalDomainLabelAccessor(ValueFunction<Object, String> format) {
		_originalDomainLabelAccessor = format;
	}

	@Override
	public ValueFunction<Object, String> originalDomainLabelAccessor() {
		return _originalDomainLabelAccessor;
	}
	
	@Override
	public List<Object> rangeExtent() {
		// Delegates to the core scale's range extent rather than reordering the range here.
		return _scale.getRangeExtent().getValue();
	}
}
