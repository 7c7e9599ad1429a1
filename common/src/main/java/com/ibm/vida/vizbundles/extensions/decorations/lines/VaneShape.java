package com.ibm.vida.vizbundles.extensions.decorations.lines;

/** The shape of a vane's background. */
public enum VaneShape {
	/**
	 * The only shape, and the default when "shape" is absent.
	 */
	RECT
}
