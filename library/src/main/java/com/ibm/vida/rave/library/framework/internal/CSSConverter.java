package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/*
 * Internal CSS convert module.
 */
public class CSSConverter
{

	/**
	 * This functions converts a CSS property value to a number of pixels. For example, if the value
	 * is 0.5cm, it would return the number of pixels corresponding to 0.5cm. It converts the units
	 * px, in, pt, pc, em, cm, mm and percentages; em is resolved with the given font size. Values
	 * without a known unit are taken as pixels.
	 * 
	 * @param value css size expressed with the size of the unit, e.g. "5em"
	 * @param extent extent of parent size, in pixels: use to resolve percentages
	 * @param fontSize current font size, used to resolve em units. Must be in pixels.
	 * @return the size the object (not the content!), in pixels, as a floating point number, or null
	 */
	public static final Double convertCSSSizeToPixelNumber (Object value, double extent, double fontSize)
	{
		if (value == null)
			return null;

		String su = ObjectConverter.toString(value);
		int l = su.length();

		if (l == 0)
			return null;

		String s = su;
		boolean found = false;
		double multiplier = 1.0;

		// A two-letter unit is only checked when a number precedes it, as in "1px". A bare "px"
		// falls through and is parsed as a number.
		if (l > 2) {
			s = su.substring(0, l - 2);
			String u = su.substring(l - 2).toLowerCase();

			if ("px".equals(u)) {
				found = true;
				multiplier = 1;
			}
			else if ("in".equals(u)) {
				found = true;
				// Conversions assume 96 px per inch, giving pt = 96/72 ≈1.333px, pc = 12pt = 16px,
				// cm ≈37.8px and mm ≈3.78px.
				multiplier = 96; // 96dpi hypothesis
			}
			else if ("pt".equals(u)) {
				found = true;
				multiplier = 96.0 / 72;
			}
			else if ("pc".equals(u)) {
				found = true;
				multiplier = 12 * 96.0 / 72;
			}
			else if ("em".equals(u)) {
				found = true;
				multiplier = fontSize;
			}
			else if ("cm".equals(u)) {
				found = true;
				multiplier = 96 / 2.54;
			}
			else if ("mm".equals(u)) {
				found = true;
				multiplier = 96 / 25.4;
			}
		}

		if (!found)
			if (l > 1 && "%".equals(su.substring(l - 1))) {
				s = su.substring(0, l - 1);
				multiplier = extent / 100;
			}
			else {
				// With no known unit, the whole string must parse as a number, so "5vw" yields
				// null.
				s = su;
				multiplier = 1.0;
			}

		double v = ObjectConverter.toDouble(s);
		// Unparseable text returns null rather than NaN.
		if (Double.isNaN(v)) {
			return null;
		}

		return (v * multiplier);
	}

	/**
	 * Same as convertCSSSizeToPixelNumber, but returns a resolved CSS size in pixels, as a UI
	 * string, e.g. "90.7px", ready to be used a style value on a HTML element.
	 */
	public static final String convertCSSSizeToPixel (Object value, double extent, double fontSize)
	{
		// Rounds to two decimals. For example, 90.6667 becomes "90.67px". A null from the number
		// conversion is passed through as null.
		Double v = convertCSSSizeToPixelNumber(value, extent, fontSize);

		if (v == null)
			return null;

		// round to 2 fractional digits
		return ObjectConverter.toString(Math.round(v * 100) / 100.0) + "px";
	}
}
