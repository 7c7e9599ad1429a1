/*
 * Shared chart helpers: a tick spacing constant, a clamp that sizes markers from the gap between
 * ticks, and a factory for tick label formatters. tickFormat reads the label formatter of the
 * first data item and wraps it in a CustomFormatter. For logarithmic axes the wrapper keeps labels
 * only at powers of ten.
 */
package com.ibm.vida.vizbundles.common;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.util.List;

public class CommonUtils {
    private CommonUtils() {
    }

    /**
     * ScaleUtil divides a scale's range extent by this to pick a nice() tick count between 2 and
     * 10.
     */
    public static final Double LINEAR_AXIS_TICK_GAP = 50.0;

    /**
     * Squares half the tick gap, then clamps it: gap 10 gives 25; gap 30 gives 225, capped to a
     * max of 100. If min exceeds max, max wins because Math.min runs last.
     */
    public static double optimizeMarkerSize(final double _minMarkerSize, final double _maxMarkerSize, final double _distanceBetweenTicks) {
        return Math.min(Math.max(Math.pow(_distanceBetweenTicks / 2.0, 2.0), _minMarkerSize), _maxMarkerSize);
    }

    public static CustomFormatter tickFormat(List<IRSDataItem> _dataItems, Boolean _logarithmic) {
        // Only the first item is used; an empty list throws IndexOutOfBoundsException and a
        // non-continuous item throws ClassCastException.
        final IRSContDataItem contDataItem = (IRSContDataItem) _dataItems.get(0);
        final IRSFormatter formatter = contDataItem.getFormatter(RSFormatKind.Label);
        // No label formatter means no custom formatter is returned.
        if (formatter == null) {
            return null;
        }

        // Unboxed here, so a null _logarithmic throws NullPointerException.
        if (_logarithmic) {
            return new CustomFormatter() {
                @Override
                public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean _simplified) {
                    final double tickValue = _value instanceof Number ? ((Number) _value).doubleValue() : ObjectConverter.toInt(_value);
                    // Math.log10 is exact for powers of ten: 100 gives 2, remainder 0, so it is
                    // labelled; 50 gives 1.69… and an empty label. Zero gives -Infinity, whose
                    // remainder is NaN, so it is blank.
                    if (Math.log10(Math.abs(tickValue)) % 1 == 0) {
                        return formatter.format(_value);
                    } else {
                        return "";
                    }
                }
            };
        } else {
            return new CustomFormatter() {
                @Override
                public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean _simplified) {
                    return formatter.format(_value);
                }
            };
        }
    }
}
