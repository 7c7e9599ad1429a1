package com.ibm.vida.vizbundles.extensions.decorations;

/** Orientation of a decoration's caption text. */
public enum Orientation {
	/**
	 * This is the default of a line's captionOrientation when none is given.
	 */
	HORIZONTAL,
	VERTICAL
}
