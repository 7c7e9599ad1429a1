/*
 * Stand-in (stubs/) for the rendering-service host API type LengthUnit: the units a Length is
 * given in, with their CSS suffix.
 */
package com.ibm.vipr.renderingservice.property;

public enum LengthUnit {
	/** Absolute pixels ("px", also a number without unit). */
	Pixel("px"),
	/** Multiples of the font size ("em"). */
	Em("em"),
	/** Percent of an extent ("%"). */
	Percentage("%");

	private final String css;

	LengthUnit(final String _css) {
		css = _css;
	}

	/** @return the CSS suffix of the unit, e.g. "px". */
	String css() {
		return css;
	}

	/**
	 * @param _suffix a CSS unit suffix (case is ignored; "" means pixels)
	 * @return the matching unit, or null if the suffix names none of them
	 */
	static LengthUnit fromCss(final String _suffix) {
		if (_suffix.isEmpty())
			return Pixel;
		for (final LengthUnit unit : values()) {
			if (unit.css.equalsIgnoreCase(_suffix))
				return unit;
		}
		return null;
	}
}
