/*
 * Stand-in (stubs/) for the rendering-service host API type Length: a CSS-like length (a number
 * and a LengthUnit) such as "12px", "0.75em" or "20%", resolved to pixels by calculatePx.
 */
package com.ibm.vipr.renderingservice.property;

import com.ibm.vipr.renderingservice.util.NumberUtil;

import java.util.Objects;

public class Length {

	public final double value;
	public final LengthUnit unit;

	public Length(final double _value, final LengthUnit _unit) {
		value = _value;
		unit = Objects.requireNonNull(_unit, "unit");
	}

	/**
	 * Parses a CSS length: a number followed by "px", "em", "%" or nothing (pixels).
	 * @throws IllegalArgumentException if the text is not such a length
	 */
	public static Length parse(final String _text) {
		final String text = _text == null ? "" : _text.trim();
		int end = 0;
		while (end < text.length() && "+-.0123456789eE".indexOf(text.charAt(end)) >= 0) {
			// an 'e' starts the unit "em" rather than an exponent
			if (Character.toLowerCase(text.charAt(end)) == 'e' && text.regionMatches(true, end, "em", 0, 2))
				break;
			end++;
		}
		final LengthUnit unit = LengthUnit.fromCss(text.substring(end).trim());
		if (end == 0 || unit == null)
			throw new IllegalArgumentException("Not a length: \"" + _text + "\"");
		try {
			return new Length(Double.parseDouble(text.substring(0, end)), unit);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Not a length: \"" + _text + "\"", e);
		}
	}

	/**
	 * @param _extent the extent a percentage refers to, in pixels
	 * @param _fontSizePx the font size an em refers to, in pixels
	 * @return this length in pixels
	 */
	public double calculatePx(final double _extent, final double _fontSizePx) {
		switch (unit) {
		case Em:
			return value * _fontSizePx;
		case Percentage:
			return value * _extent / 100.0;
		default:
			return value;
		}
	}

	/** @return the CSS text of this length, e.g. "0.75em" */
	@Override
	public String toString() {
		return NumberUtil.toString(value) + unit.css();
	}

	@Override
	public boolean equals(final Object _other) {
		if (!(_other instanceof Length))
			return false;
		final Length other = (Length) _other;
		return Double.compare(value, other.value) == 0 && unit == other.unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, unit);
	}
}
