package com.ibm.vida.rave.core.event;

/**
 * A touch event.
 */
public class TouchEvent extends UIEvent {

	/** All touch points currently in contact. */
	public TouchList touches = new TouchList();

	/** The touch points that changed with this event. */
	public TouchList changedTouches = new TouchList();

	/**
	 * Both lists start empty rather than null, so readers can iterate without a null check.
	 */
	public TouchEvent(String type, boolean bubbles, boolean cancelable) {
		super(type, bubbles, cancelable);
	}
}
