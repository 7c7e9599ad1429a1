package com.ibm.vida.vizbundles.extensions.decorations.lines;

/** The end of a base line its grabber sits at. */
public enum GrabberPositionType {
	BEGIN,
	/**
	 * CompositeBaseLineRenderer handles any value other than BEGIN as END.
	 */
	END
}
