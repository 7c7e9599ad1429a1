package com.ibm.vida.rave.core.event;

/**
 * A mouse wheel event.
 */
public class WheelEvent extends UIEvent {

	public double deltaX;
	public double deltaY;
	public double deltaZ;

	/** The unit of the deltas: 0 pixels, 1 lines, 2 pages. */
	public int deltaMode;

	/**
	 * The deltas start at 0, and deltaMode 0 means pixels.
	 */
	public WheelEvent(String type, boolean bubbles, boolean cancelable) {
		super(type, bubbles, cancelable);
	}
}
