package com.ibm.vida.rave.core.event;

/**
 * A single touch point.
 */
public class Touch {

	/** Identifies the touch point for the whole time it is in contact. */
	public final String identifier;

	/** The position relative to the viewport. */
	public final double clientX;
	public final double clientY;

	/**
	 * All fields are final: a moved touch point needs a new Touch with the same identifier.
	 */
	public Touch(String identifier, double clientX, double clientY) {
		this.identifier = identifier;
		this.clientX = clientX;
		this.clientY = clientY;
	}
}
