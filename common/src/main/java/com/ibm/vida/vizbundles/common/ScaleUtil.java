package com.ibm.vida.vizbundles.common;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.LogScale;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.util.Arrays;
import java.util.List;

public class ScaleUtil {
    private static void applyLinearDomain(final AbstractScale<Object, Object> _scale, final IRSContDomain _dataDomain, final Number _minValue, final Number _maxValue, final boolean _applyNiceScaling, final boolean _applyPadding, final boolean _zeroOrigin) {
        if (_minValue != null && _maxValue != null) {
            _scale.domain(Arrays.asList(new Object[]{_minValue, _maxValue}));
        } else {
        	boolean applyNiceScaling = _applyNiceScaling;
        	if ( _dataDomain != null ) {
        		if ( _dataDomain.isExplicit() )
	        		applyNiceScaling = false;
        	}
        	
            final RSContDomain dataDomain = determineContinuousDataDomain(_scale, _dataDomain, applyNiceScaling, _applyPadding, _zeroOrigin);
            _scale.domain(Arrays.asList(new Object[]{dataDomain.getMin(), dataDomain.getMax()}));
            if (applyNiceScaling) {
            	final List<Object> range = _scale.range();
            	final Double rangeExtent = Math.abs(ObjectConverter.toDouble(range.get(0)) - ObjectConverter.toDouble(range.get(1)));
            	if (rangeExtent > CommonUtils.LINEAR_AXIS_TICK_GAP) {
                    final long tickCount = Math.min(10, Math.max(2, Math.round((double) rangeExtent / (double) CommonUtils.LINEAR_AXIS_TICK_GAP)));
                    ((LinearScale) (Object) _scale).nice(tickCount);
                } else {
                    ((LinearScale) (Object) _scale).nice();
                }
            }
            if (_minValue != null) {
                _scale.domain(Arrays.asList(new Object[]{_minValue, _scale.domain().get(1)}));
            }
            if (_maxValue != null) {
                _scale.domain(Arrays.asList(new Object[]{_scale.domain().get(0), _maxValue}));
            }
        }
    }

    private static RSContDomain determineContinuousDataDomain(final AbstractScale<Object, Object> _scale, final IRSContDomain _dataDomain, final boolean _applyNiceScaling, final boolean _applyPadding, final boolean _zeroOrigin) {
        final RSContDomain domain = _dataDomain != null ? new RSContDomain(_dataDomain.getMin(), _dataDomain.getMax(), _dataDomain.isExplicit()) : new RSContDomain(0, 0, false);
        if (domain.isExplicit()) {
        	// when the domain is explicit, we should not apply any value padding.
        	return domain;
        }
        double min = domain.getMin();
        double max = domain.getMax();
        if (_zeroOrigin) {
            if (min > 0) {
                min = 0;
            } else if (max < 0) {
                max = 0;
            }
        }
        if (min == max) {
            if (min == 0) {
                min = 0;
                max = 1;
            } else {
                min = 0.9 * max;
                max = 1.1 * max;
            }
        } else if (_applyPadding) {
            final double domainPadding = 0.1 * (max - min);
            final LinearScale scale = (LinearScale) (Object) _scale;
            if (_applyNiceScaling) {
            	scale.domain(Arrays.asList(new Object[]{min, max})).nice();
            } else {
            	scale.domain(Arrays.asList(new Object[]{min, max}));
            }
            if ((double) scale.domain().get(0) != 0) {
                min -= domainPadding;
            }
            if ((double) scale.domain().get(1) != 0) {
                max += domainPadding;
            }
        }
        return new RSContDomain(min, max, domain.isExplicit());
    }

    private static boolean canApplyLogarithmicScale(final IRSContDomain _dataDomain) {
        // To apply a logarithmic scale, the datapoints must be all lower than 0 or all greater than 0
        // A log can't start at 0 or cross ZERO
        if (_dataDomain != null) {
            if (
                // The starting datapoint should not be zero
                (Math.signum(_dataDomain.getMin()) == 1 || Math.signum(_dataDomain.getMin()) == -1) &&
                // All the datapoints should be of the same sign
                Math.signum(_dataDomain.getMin()) == Math.signum(_dataDomain.getMax())) {
                return true;
            }
        }
        return false;
    }

    public static void applyLogarithmicDomain(final AbstractScale<Object, Object> _scale, final IRSContDomain _dataDomain, final AxisScaleProperty _axisScaleProperty) {
        // Check if the scale is allowed
        if (!canApplyLogarithmicScale(_dataDomain))
            return;
        final RSContDomain domain = new RSContDomain(_dataDomain.getMin(), _dataDomain.getMax(), _dataDomain.isExplicit());

        // Check the domain if min and max values are defined
        final Number minValue = _axisScaleProperty.minValue();
        final Number maxValue = _axisScaleProperty.maxValue();

        // Check if the user has enabled the option to "Nice scaling"
        final boolean applyNiceScaling = _axisScaleProperty.niceScale();

        // Apply axis domain
        double min = domain.getMin();
        double max = domain.getMax();

        if (min == max) {
            // If there is no gap between min and max, widen the domain to the surrounding powers of ten
            boolean isNegative = (Math.signum(min) == -1) ? true : false;
            min = Math.pow(10, Math.floor(Math.log10(Math.abs(max))));
            max = Math.pow(10, Math.floor(Math.log10(Math.abs(max))) + 1);
            if (isNegative) {
                min *= -1;
                max *= -1;
            }
        }

        final LogScale scale = (LogScale) (Object) _scale;
        if (applyNiceScaling) {
            scale.domain(Arrays.asList(new Object[]{min, max})).nice();
        } else {
            scale.domain(Arrays.asList(new Object[]{min, max}));
        }
        // If a minValue value is available and matches the direction of the data
        // (Minimum greater than 0, Maximum does not matter on this)
        if (minValue != null && Math.signum(minValue.doubleValue()) == Math.signum((double) scale.domain().get(0))) {
        // Set the new Min value to the scale domain
            scale.domain(Arrays.asList(new Object[]{minValue, scale.domain().get(1)}));
        }
        // If a maxValue value is available and matches the direction of the data
        if (maxValue != null && Math.signum(maxValue.doubleValue()) == Math.signum((double) scale.domain().get(0))) {
            // Set the new Max value to the scale domain
            scale.domain(Arrays.asList(new Object[]{scale.domain().get(0), maxValue}));
        }
    }

    public static void applyContinuousAxisDomain(final AbstractScale<Object, Object> _scale, final IRSContDomain _dataDomain, final AxisScaleProperty _axisScaleProperty) {
        if (_axisScaleProperty.logarithmic()) {
            applyLogarithmicDomain(_scale, _dataDomain, _axisScaleProperty);
        } else {
            applyLinearDomain(_scale, _dataDomain, _axisScaleProperty.minValue(), _axisScaleProperty.maxValue(), _axisScaleProperty.niceScale(), _axisScaleProperty.niceScale(), _axisScaleProperty.zeroOrigin());
        }
    }

    public static void applyContinuousDomain(final AbstractScale<Object, Object> _scale, final IRSContDomain _dataDomain, final Number _minValue, final Number _maxValue, final boolean _niceScale) {
    	/* Continuous domains support both explicit min/max values and nice scaling,
    	 * without value padding or a forced zero origin.
    	 */
        applyLinearDomain(_scale, _dataDomain, _minValue, _maxValue, _niceScale, false, false);
    }
}
