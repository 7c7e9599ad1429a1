/*
 * Stand-in (stubs/) for the rendering-service host API type NumberUtil: number helpers for CSS
 * text.
 */
package com.ibm.vipr.renderingservice.util;

import java.math.BigDecimal;

public final class NumberUtil {

	private NumberUtil() {
	}

	/**
	 * @return the shortest plain decimal text of the number, without exponent and without a
	 *         trailing ".0" (12.0 gives "12", 0.75 gives "0.75"); NaN and infinities as Double does
	 */
	public static String toString(final double _value) {
		if (Double.isNaN(_value) || Double.isInfinite(_value))
			return Double.toString(_value);
		if (_value == 0)
			return "0";
		final BigDecimal decimal = new BigDecimal(Double.toString(_value)).stripTrailingZeros();
		return decimal.toPlainString();
	}
}
