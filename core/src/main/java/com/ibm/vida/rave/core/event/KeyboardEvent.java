package com.ibm.vida.rave.core.event;

/**
 * A keyboard event.
 */
public class KeyboardEvent extends UIEvent {

	/** The code of the key. */
	public int keyCode;

	/** The character of the key. */
	public int which;

	/**
	 * keyCode and which start at 0; only the Event fields are set here.
	 */
	public KeyboardEvent(String type, boolean bubbles, boolean cancelable) {
		super(type, bubbles, cancelable);
	}
}
