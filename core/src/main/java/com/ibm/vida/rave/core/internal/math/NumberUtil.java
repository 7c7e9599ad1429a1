package com.ibm.vida.rave.core.internal.math;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * The Number class provides methods for converting and handling values of type
 * Number.
 * 
 */
public final class NumberUtil {
	/**
	 * Converts any value to a number; null becomes NaN.
	 * 
	 * <p>
	 * The toNumber() method converts its object parameter to a number.
	 * </p>
	 * 
	 * @param o
	 *            any object
	 * @return the numeric value
	 * 
	 */
	public final static double toNumber(final Object o) {
		// Null is handled here, so ObjectConverter never receives it; every other input, NaN
		// included, is converted.
		return o == null ? Double.NaN : ObjectConverter.toDouble(o);
	}

}
