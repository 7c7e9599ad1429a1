package com.ibm.vida.vizbundles.extensions.decorations.lines;

/** The symbol drawn as a base line's crosshair; value() is its Rave.svg.symbol() type. */
public enum CrosshairShape {
	CIRCLE("circle"),
	CROSS("cross"),
	DIAMOND("diamond"),
	SQUARE("square"),
	/**
	 * The '-' in the text is dropped when parsing, so "triangle-down" matches this constant.
	 */
	TRIANGLE_DOWN("triangle-down"),
	TRIANGLE_UP("triangle-up");

	private final String value;

	CrosshairShape(String _value) {
		value = _value;
	}

	public String value() {
		return value;
	}
}
