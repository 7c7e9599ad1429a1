package com.ibm.vida.vizbundles.extensions.decorations.markers;

/** The symbol drawn as a marker; value() is its Rave.svg.symbol() type. */
public enum MarkerShape {
	CIRCLE("circle"),
	CROSS("cross"),
	DIAMOND("diamond"),
	SQUARE("square"),
	TRIANGLE_DOWN("triangle-down"),
	TRIANGLE_UP("triangle-up");

	/**
	 * The symbol type name handed to Rave.svg.symbol(), so renaming a constant must not change its
	 * string.
	 */
	private final String value;

	MarkerShape(String _value) {
		value = _value;
	}

	public String value() {
		return value;
	}
}
