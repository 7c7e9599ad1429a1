/*
 * Stand-in (stubs/) for the rendering-service host API type FontWeight: the weight of a Font, with
 * its CSS value.
 */
package com.ibm.vipr.renderingservice.property;

public enum FontWeight {
	Normal("normal"),
	Bold("bold");

	private final String css;

	FontWeight(final String _css) {
		css = _css;
	}

	/** @return the CSS font-weight value, e.g. "bold". */
	String css() {
		return css;
	}

	/** @return the weight whose CSS value is the given text (case ignored), or null. */
	static FontWeight fromCss(final String _css) {
		for (final FontWeight weight : values()) {
			if (weight.css.equalsIgnoreCase(_css))
				return weight;
		}
		return null;
	}
}
