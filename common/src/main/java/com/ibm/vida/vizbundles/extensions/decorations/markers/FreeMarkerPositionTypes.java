package com.ibm.vida.vizbundles.extensions.decorations.markers;

/** How a static position (of a free marker, or of a crosshair along its line) is given. */
public enum FreeMarkerPositionTypes {
	/** fractions (0..1) of the available extent */
	STATIC_PCT,
	/** pixels */
	STATIC_POS
}
