/*
 * Maps a two-level category axis to coordinates. Scale 0 is an ordinal over the cluster keys, and
 * each later scale is an ordinal over one cluster's sub-keys, in the same order; keys whose
 * sub-domain list is null or empty are dropped. range must run before coordinates are requested:
 * it gives each cluster a slice of the span in proportion to its sub-key count, bands every
 * sub-scale over its slice and puts the cluster centers on scale 0. center, lower and upper then
 * add a sub-key's offset from its cluster's middle to that center, scaled by a zoom factor that
 * compares scale 0's current spacing with the spacing saved in _firstWidth.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.ArrayList;
import java.util.List;

public class ClusteredSkipMissingCoordinateScale extends CoordinateScaleImpl {
	
	// Private Members
	private final ArrayEx<OrdinalScale> _scales;
	/**
	 * Matches scale 0's domain entry for entry: each element is the caller's original-domain value
	 * at the same unfiltered index, or the key itself when no original domain was given.
	 */
	private List<Object> _originalDomain;
	private ValueFunction<Object, String> _originalDomainLabelAccessor;
	/**
	 * Baseline spacing between the first two cluster points, or a band width when there is one
	 * cluster; getZoomFactor divides the current spacing by it.
	 */
	private double _firstWidth;
	
	// Constructor
	private ClusteredSkipMissingCoordinateScale(
		final ES6Map<Object, List<Object>> subDomainMap,
		final List<Object> domain,
		final List<Object> originalDomain) {
		// A key is kept only if it is non-null and has a non-empty sub-domain. The original-domain
		// value is read by the unfiltered index i, so originalDomain must be at least as long as
		// domain.
		final ArrayEx<Object> nonNullDomains = new ArrayEx<>();
		final ArrayEx<Object> nonNullOriginalDomains = new ArrayEx<>();
		for (int i = 0; i < domain.size(); i++) {
			final Object domainKey = domain.get(i);
			if (domainKey == null || subDomainMap.get(domainKey) == null || subDomainMap.get(domainKey).size() <= 0) continue;
			nonNullDomains.add(domainKey);
			nonNullOriginalDomains.add(originalDomain != null ? originalDomain.get(i) : domainKey);
		}
		// Index 0 holds the cluster scale and index k+1 holds the sub-key scale of the k-th kept
		// key; getCoord relies on this when it maps domain position i to scale i+1.
		_scales = new ArrayEx<>();
		_scales.add(Rave.scale.ordinal().domain(nonNullDomains));
		for (final Object domainKey : nonNullDomains) {
			_scales.add(Rave.scale.ordinal().domain(subDomainMap.get(domainKey)));
		}
		final OrdinalScale scale = _scales.get(0);
		// This first baseline reads the unfiltered first two keys; range later recomputes it from
		// scale 0's own filtered domain.
		if (domain.size() > 1) {
			_firstWidth = ObjectConverter.toDouble(scale.getValue(null, domain.get(0), 0, 0)) - ObjectConverter.toDouble(scale.getValue(null, domain.get(1), 0, 0));
		} else {
			_firstWidth = 1.0;
		}
		_originalDomain = nonNullOriginalDomains;
	}
	
	// Factory Methods
	public static ClusteredSkipMissingCoordinateScale create(
		final ES6Map<Object, List<Object>> subDomainMap,
		final List<Object> domain,
		final List<? extends Object> originalDomain) {
		// Unchecked cast, and no null check here, unlike the two-argument form.
		return new ClusteredSkipMissingCoordinateScale(subDomainMap, domain, (List<Object>)originalDomain);
	}
	
	public static ClusteredSkipMissingCoordinateScale create(
		final ES6Map<Object, List<Object>> subDomainMap,
		final List<Object> domain) {
		// Returns null instead of building a scale when either input is missing.
		if (subDomainMap == null || domain == null) return null;
		return create(subDomainMap, domain, null);
	}
	
	// Overridden Public Methods
	@Override
	public boolean isClustered() {
		return true;
	}
	
	@Override
	public AbstractScale<?, ?> scale(){
		return _scales.get(0);
	}
	
	@Override
	public CoordinateScaleImpl range(
		final double from,
		final double to,
		final Double padding,
		final Double outerPadding,
		final boolean round) {
		final boolean reversed = to < from;
		final int scaleCount = _scales.size();
		double entries = 0.0;
		final ArrayEx<Object> range = new ArrayEx<>();
		// Counts the total sub-keys across all clusters; for example, sub-domains of 2 and 3 keys
		// give entries 5.
		for (int i = 1; i < scaleCount; i++) {
			OrdinalScale scale = _scales.get(i);
			entries += (double)scale.domain().size();	
		}
		double offset = 0.0;
		for (int i = 1; i < scaleCount; i++) {
			final OrdinalScale scale = _scales.get(i);
			// A cluster's share of the span equals its share of sub-keys. Continuing over 0 to
			// 500, the first cluster gets width 0.4 and center 500 × 0.2 = 100, and the second
			// gets width 0.6 and center 500 × (0.4 + 0.3) = 350. Reversed spans measure from to
			// instead.
			final double width = (double)scale.domain().size() / entries;
			final Double rangePoint;
			if (reversed) {
				rangePoint = to + ((from - to) * (offset + (width * 0.5)));
			} else {
				rangePoint = from + ((to - from) * (offset + (width * 0.5)));
			}
			range.add(rangePoint);
			offset += width;
			// Each sub-scale is banded in local coordinates from 0 to its slice width (200 and 300
			// above), not at its absolute position; getCoord adds the cluster center later. Outer
			// padding is quadrupled in both the rounding check and the band call.
			final double rangeWidth = Math.abs(to - from) * width;
			if (round && useRounding(0.0, rangeWidth, scale.domain().size(), padding, outerPadding * 4.0)) {
				scale.rangeRoundBands(
						reversed ? new ArrayEx<Object>(rangeWidth, 0) : new ArrayEx<Object>(0, rangeWidth),
								padding,
								outerPadding * 4.0);
			} else {
				scale.rangeBands(
						reversed ? new ArrayEx<Object>(rangeWidth, 0) : new ArrayEx<Object>(0, rangeWidth),
								padding,
								outerPadding * 4.0);
			}
		}
		final OrdinalScale scale = _scales.get(0);
		final List<Object> domain = scale.domain();
		_scales.get(0).range(range);
		// Resetting _firstWidth here makes the zoom factor 1 right after range, until scale 0's
		// range changes. With one cluster, scale 0 is banded over the whole span without padding,
		// and that band becomes the baseline.
		if (domain.size() > 1) {
			scale.range(range);
			_firstWidth = ObjectConverter.toDouble(scale.getValue(null, domain.get(0), 0, 0)) - ObjectConverter.toDouble(scale.getValue(null, domain.get(1), 0, 0));
		} else {
			scale.rangeBands(new ArrayEx<Object>(from, to), 0.0, 0.0);
			_firstWidth = scale.rangeBand.getValue().doubleValue();
		}
		return this;
	}
	
	@Override
	public Number center(final Object data) {
		// The three accessors differ only in where they land within the sub-key's band: 0.5 for
		// the middle, 0.0 for the band start and 1.0 for the band end.
		return getCoord(toArray(data), 0.5);
	}
	
	@Override
	public Number lower(final Object data) {
		return getCoord(toArray(data), 0.0);
	}
	
	@Override
	public Number upper(final Object data) {
		return getCoord(toArray(data), 1.0);
	}
	
	@Override
	public double width() {
		// Reports the first sub-scale's band for the whole axis, falling back to scale 0 when
		// there are no sub-scales, and multiplies it by the current zoom.
		return ObjectConverter.toDouble(_scales.get(_scales.size() > 1 ? 1 : 0).rangeBand.getValue()) * getZoomFactor();
	}
	
	// Helper Methods
	private Number getCoord(final List<Object> data, final double wmult) {
		// data holds the cluster key first and the sub-key second; a missing or unknown key at
		// either level yields null.
		if (data == null || data.size() == 0) return null;
		OrdinalScale scale = _scales.get(0);
		if(scale.getValue(null, data.get(0), 0, 0) == null) return null; 
		final List<Object> domain = scale.domain();
		final double zoomFactor = getZoomFactor();
		// Example: with the cluster point at 100, a sub-scale extent of 0 to 200 (scaleOffset
		// 100), a sub-key value of 40, a band of 50 and wmult 0.5, offset is 65, and at zoom 1 the
		// result is 100 − (100 − 65) = 65.
		final double rangePoint = ObjectConverter.toDouble(scale.getValue(null, data.get(0), 0, 0)) + (scale.rangeBand.getValue().doubleValue() * 0.5);
		for (int i = 0; i < domain.size(); i++) {
			// The first domain entry equal to the cluster key picks the sub-scale at the next
			// index.
			if (!domain.get(i).equals(data.get(0))) continue;
			scale = _scales.get(i + 1);
			final List<Object> scaleRange = scale.getRangeExtent().getValue();
			final double scaleOffset = Math.abs(ObjectConverter.toDouble(scaleRange.get(0)) - ObjectConverter.toDouble(scaleRange.get(scaleRange.size() - 1))) / 2.0;
			final Double scaleCoord = data.size() > 1 && scale.getValue(null, data.get(1), 0, 0) != null ? ObjectConverter.toDouble(scale.getValue(null, data.get(1), 0, 0)) : null;
			if (scaleCoord == null) return null;
			final double width = scale.rangeBand.getValue().doubleValue();
			final double offset = scaleCoord + (width * wmult);
			final double zoomOffset = (scaleOffset - offset) * zoomFactor;
			return rangePoint - zoomOffset;
			
		}
		return null;
	}
	
	private double getZoomFactor() {
		final OrdinalScale scale = _scales.get(0);
		final List<Object> domain = scale.domain();
		final double width;
		if (domain.size() > 1) {
			width = ObjectConverter.toDouble(scale.getValue(null, domain.get(0), 0, 0)) - ObjectConverter.toDouble(scale.getValue(null, domain.get(1), 0, 0));
		} else {
			width = scale.rangeBand.getValue().doubleValue();
		}
		// A zero baseline yields factor 0 instead of a division by zero.
		return _firstWidth == 0.0 ? 0.0 : width / _firstWidth;
	}
	
	private static List<Object> toArray(final Object data) {
		final List<Object> arrayData;
		// A lone value is wrapped into a list so it is read as a cluster key with no sub-key,
		// which getCoord turns into null.
		if (!(data instanceof List<?>)) {
			arrayData = new ArrayList<>();
			arrayData.add(data);
		} else {
			arrayData = (List<Object>)data;
		}
		return arrayData;
	}
	
	
	@Override
	public List<Object> originalDomain() {
		return _originalDomain;
	}
	
	@Override
	public void originalDomainLabelAccessor(ValueFunction<Object, String> accessor) {
		// Only stored and returned here; no code in this class reads it.
		_originalDomainLabelAccessor = accessor;
	}
	
	@Override
	public ValueFunction<Object, String> originalDomainLabelAccessor() {
		return _originalDomainLabelAccessor;
	}
	
	@Override
	public List<Object> rangeExtent() {
		final List<Object> rangeExtent = new ArrayList<>();
		if (_scales.size() == 0) {
			rangeExtent.add(0);
			rangeExtent.add(0);
			return rangeExtent;
		}
		double startCorrection = 0.0;
		double endCorrection = 0.0;
		// Pushes the first and last cluster points outward by half the larger endpoint of their
		// sub-scales' extents. With the example above, points 100 and 350 and extents 0..200 and
		// 0..300 give 100 − 100 = 0 and 350 + 150 = 500, the full span.
		List<Object> rangePoints = _scales.get(0).range();
		double lowerRange = ObjectConverter.toDouble(rangePoints.get(0));
		double upperRange = ObjectConverter.toDouble(rangePoints.get(rangePoints.size() - 1));
		if (_scales.size() > 1) {
			List<Object> scaleRangeExtent = _scales.get(1).getRangeExtent().getValue();
			startCorrection = Math.max(ObjectConverter.toDouble(scaleRangeExtent.get(0)), ObjectConverter.toDouble(scaleRangeExtent.get(1))) / 2.0;
			if (_scales.size() > 1) {
				scaleRangeExtent = _scales.get(_scales.size() - 1).getRangeExtent().getValue();
				endCorrection = Math.max(ObjectConverter.toDouble(scaleRangeExtent.get(0)), ObjectConverter.toDouble(scaleRangeExtent.get(1))) / 2.0;
			}
		}
		rangeExtent.add(lowerRange - startCorrection);
		rangeExtent.add(upperRange + endCorrection);
		return rangeExtent;
	}
}
