package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vipr.renderingservice.data.IRSDatum;

import java.util.List;

/**
 * Wraps either a plain scale or a coordinate scale. A coordinate scale's inner scale is stored as
 * well, so getScale works in both cases.
 */
public class Scale {
	
	private final AbstractScale<?, Object> _scale;
	private final CoordinateScale _coordScale;
	
	public Scale(final AbstractScale<?, Object> _scale){
		this._scale = _scale;
		this._coordScale = null;
	}

	public Scale(CoordinateScale _coordScale) {
		this._coordScale = _coordScale;
		// A null coordinate scale throws NullPointerException here.
		this._scale = this._coordScale.scale();
	}
	
    public AbstractScale<?, Object> getScale() {
        return this._scale;
    }
	
    /**
     * Tells whether the scale is categorical ordinal (discrete) or quantitative (continuous-valued).
     * @return TRUE if the scale is categorical
     */
	public boolean isCategorical() {
		// A coordinate scale is categorical when it is ordinal or clustered. A plain scale counts
		// as categorical only when it has a range extent.
		if (this._coordScale != null) {
			return this._coordScale.isOrdinal() || this._coordScale.isClustered();
		} else {
			return this._scale.getRangeExtent() != null;
		}
	}
	
	public boolean isInRange(final double _val) {
		final AbstractScale<?, Object> scale = this.getScale();
		final List<Object> range;
		// The range extent takes priority over the plain range. An empty range throws from get(0).
		if (scale.getRangeExtent() != null) {
			range = scale.getRangeExtent().getValue();
		} else {
			range = scale.range();
		}
		final double rangeFirst = ObjectConverter.toDouble(range.get(0));
		final double rangeLast = ObjectConverter.toDouble(range.get(range.size()-1));
		// The ends may come in either order, and both are inclusive. For example, a range of [400,
		// 0] accepts every value from 0 to 400.
		final double min = Math.min(rangeFirst, rangeLast);
		final double max = Math.max(rangeFirst, rangeLast);
		return (!(_val < min || _val > max));
	}
	
	/**
	 * Gets the value within this scale for a given data point.
	 * @param _data	The index of the data point within the domain. 
	 * @return The position within this scale for the given data point.
	 * @throws DecorationError
	 */
	public double getScaleValue(final int _data) throws DecorationError {
		final boolean isCategorical = isCategorical();
		
		final List<Object> domain = this._scale.domain();
		// Only categorical scales check the index. A continuous scale maps the index itself as a
		// value.
		if(isCategorical && !Helpers.indexInBounds(domain, _data)) {
			throw new InvalidInputError("invalid index for ");
		}
		if (isCategorical) {
			final double scaleValue = getDoubleValue(domain.get(_data));
			// Moves the position to the middle of the band. For example, a band starting at 40
			// with width 20 gives 50.
			return scaleValue + 0.5 * this._scale.getRangeBand().getValue().doubleValue();
		}
		return getDoubleValue(_data);
	}
	
	/**
	 * Gets the value within this scale for a given data point.
	 * @param _datum	The data point. 
	 * @return The position within this scale for the given data point.
	 */
	public double getScaleValue(final IRSDatum _datum) {
		final boolean isCategorical = isCategorical();
	
		if (isCategorical) {
			final double scaleValue = getDoubleValue(_datum.asCat().getKey());
			return scaleValue + 0.5 * this._scale.getRangeBand().getValue().doubleValue();
		}
		return getDoubleValue(_datum.asCont().getValue());
	}
	
	public double getDoubleValue(final Object _data) {
		// The raw cast lets any object be passed regardless of the scale's domain type. No context
		// is given, and both indices are 0.
		return ObjectConverter.toDouble(((AbstractScale) this._scale).getValue(null, _data, 0, 0));
	}
}
