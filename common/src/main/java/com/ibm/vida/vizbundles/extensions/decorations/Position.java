package com.ibm.vida.vizbundles.extensions.decorations;

/** Side of the plot area or of a shape at which a decoration part is placed. */
public enum Position {
	/**
	 * CompositeBaseLineRenderer mirrors each value to its opposite when the axes are switched.
	 */
	LEFT,
	RIGHT,
	TOP,
	BOTTOM
}
