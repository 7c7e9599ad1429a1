/*
 * Places multi-level category keys on one axis by nesting ordinal band scales: the first scale
 * divides the whole range into bands, and each later scale divides one band of the level before
 * it. A coordinate is the sum of each level's band start plus a fraction of the innermost band's
 * width. range must run before coordinates are read, since it lays out every level and records the
 * first level's band width. Any later change to the first level's band is applied to the inner
 * levels as a ratio against that recorded width, not by laying them out again.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.ArrayList;
import java.util.List;

public class ClusteredCoordinateScale extends CoordinateScaleImpl
{

	/**
	 * One scale per nesting level, outermost first; create never builds an instance with an empty
	 * list.
	 */
	private final ArrayEx<OrdinalScale>	_scales			= new ArrayEx<OrdinalScale>();

	private double						_firstWidth;

	private List<Object>		_originalDomain;
	private ValueFunction<Object,String> _originalDomainLabelAccessor;
	

	/*
	 * Returns null if domains is null or contains only null domains.
	 */
	public static ClusteredCoordinateScale create (List<List<Object>> domains)
	{
		return create(domains, null);		
	}
	
	/**
	 * Null domains are dropped and originalDomain is kept as given, without checking its contents.
	 */
	public static ClusteredCoordinateScale create (List<List<Object>> domains, List<? extends Object> originalDomain)
	{
		if (domains == null)
			return null;
		
		//Remove all the null domains before continuing...
		ArrayEx<List<Object>> nonNullDomains = new ArrayEx<List<Object>>();
		for (List<Object> domain: domains) {
			if (domain != null)
				nonNullDomains.add(domain);
		}
		if (nonNullDomains.size() == 0)
			return null;
		
		return new ClusteredCoordinateScale (nonNullDomains, (List<Object>) originalDomain);
	}

	
	private ClusteredCoordinateScale (List<List<Object>> domains, List<Object> originalDomain)
	{
		for (List<Object> domain: domains)
			_scales.add(Rave.scale.ordinal().domain(domain));
		_originalDomain = originalDomain;
		// Stays 1.0 until range records a real band width.
		_firstWidth = 1.0;
	}

	@Override
	public AbstractScale<?, ?> scale ()
	{
		return _scales.get(0);
	}

	public /*override*/ boolean isClustered ()
	{
		return true;
	}

	/**
	 * Set range, with rounding if requested and if possible.
	 */
	public /*override*/ CoordinateScaleImpl range (double start, double end, Double padding, Double outerPadding, boolean round)
	{
		OrdinalScale scale = _scales.get(0);
		
		if (useRounding(start, end, scale.domain().size(), padding, outerPadding)) 
			scale.rangeRoundBands(new ArrayEx<Object>(start, end), padding, outerPadding);
		else 
			scale.rangeBands(new ArrayEx<Object>(start, end), padding, outerPadding);
		
		// The outer band width becomes the extent laid out by the next level.
		double width = ObjectConverter.toDouble (scale.rangeBand.getValue());
		_firstWidth = width;
		// A reversed outer range reverses each inner range too, so every level runs in the same
		// direction.
		boolean rev = end < start;
		for (int i = 1, s = _scales.size() ; i < s ; i++) {
			scale = (OrdinalScale) _scales.get(i);
			// Inner levels round only when round is true, unlike the first level, whose rounding
			// does not depend on that flag.
			if (round && useRounding(0,width, scale.domain().size(), padding, outerPadding))
				scale.rangeRoundBands(rev ? new ArrayEx<Object>(width, 0) : new ArrayEx<Object>(0, width), padding, outerPadding);
			else
				scale.rangeBands(rev ? new ArrayEx<Object>(width, 0) : new ArrayEx<Object>(0, width), padding, outerPadding);
			// Each level's band becomes the next level's extent; for example range 0 to 300 with
			// three outer and two inner categories and no padding gives bands of 100 and then 50.
			width = ObjectConverter.toDouble (scale.rangeBand.getValue());
		}
		return this;
	}
	
	
	public /*override*/ Number center (Object data)
	{
		return getCoord (toArray(data), 0.5);
	}

	public /*override*/ Number lower (Object data)
	{
		return getCoord (toArray(data), 0.0);
	}

	public /*override*/ Number upper (Object data)
	{
		return getCoord (toArray(data), 1.0);
	}
	
	/**
	 * A non-list value is treated as a one-level key.
	 */
	private static List<Object> toArray (Object data)
	{
		List<Object> arrayData;
		if (!(data instanceof List)) {
			arrayData = new ArrayList<Object>();
			arrayData.add(data);
		}
		else arrayData = (List<Object>) data;
		return arrayData;
	}
	
	private Number getCoord (List<Object> arrayData, double wmult)
	{
		if (arrayData == null || arrayData.size() == 0)
			return null;
		
		OrdinalScale scale = _scales.get(0);
		
		double sum = 0.0;
		// Key parts beyond the number of levels are ignored; after the loop, scale is the deepest
		// level used, and its band gives the width term.
		int l = arrayData.size() < _scales.size() ? arrayData.size() : _scales.size();
		double zoomFactor = getZoomFactor();
		for (int i = 0; i < l; i++) {
			scale = (OrdinalScale) _scales.get(i);
			Number v = (scale.getValue (null, arrayData.get(i), 0, 0) != null ? ObjectConverter.toDouble(scale.getValue (null, arrayData.get(i), 0, 0)) : null);
			// If any level maps its part to null, the whole coordinate is null.
			if (v == null)
				return v;
			sum += v.doubleValue()*(i == 0 ? 1.0 : zoomFactor);
		}
		
		// For a two-part key with outer start 100, inner start 50, inner band 50 and zoom 1,
		// center gives 100 + 50 + 0.5 × 50 = 175.
		sum += wmult*ObjectConverter.toDouble(scale.rangeBand.getValue())*(arrayData.size() == 1 ? 1.0 : zoomFactor);
		return sum;
	}
	
	public /*override*/ double width ()
	{
		// Width of the innermost band; with one level no zoom applies, because the first scale's
		// band is already current.
		double v = ObjectConverter.toDouble(_scales.get(_scales.size()-1).rangeBand.getValue());
		if (_scales.size() > 1) 
			//if more than one scale, then the width is the width of the last band *multiplied by the zoom factor for that axis
			v *= getZoomFactor(); 
		return v;
	}
	
	
	private Double getZoomFactor()
	{
		Double value = ObjectConverter.toDouble(_scales.get(0).rangeBand.getValue());
		// Ratio of the current outer band to the one recorded in range, e.g. 150 now against 100
		// recorded gives 1.5; a recorded width of zero yields zero.
		return (_firstWidth ==0 ? 0 : value / _firstWidth);
	}

	public /*override*/ List<Object> originalDomain ()
	{
		return _originalDomain;
	}

	public /*override*/ void originalDomainLabelAccessor(ValueFunction<Object,String> accessor)
	{
		_originalDomainLabelAccessor = accessor;
	}

	public /*override*/ ValueFunction<Object,String> originalDomainLabelAccessor()
	{
		return _originalDomainLabelAccessor;
	}

	public /*override*/ List<Object> rangeExtent () {
		// Reports only the outermost scale's extent, which covers the whole axis.
		return _scales.get(0).getRangeExtent().getValue();
	}

}
