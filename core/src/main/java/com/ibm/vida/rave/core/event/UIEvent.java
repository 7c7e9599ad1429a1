package com.ibm.vida.rave.core.event;

/**
 * A user interface event: pointer position and modifier keys.
 */
public class UIEvent extends Event {

	/**
	 * Modifier key state when the event happened; all false until set.
	 */
	public boolean altKey;
	public boolean ctrlKey;
	public boolean metaKey;
	public boolean shiftKey;

	/** The pointer button that changed state. */
	public int button;

	/** The pointer position relative to the viewport. */
	public double clientX;
	public double clientY;

	/** The pointer position relative to the page. */
	public double pageX;
	public double pageY;

	/**
	 * Button, positions and modifiers start at 0 or false. The constructor sets only the Event
	 * fields.
	 */
	public UIEvent(String type, boolean bubbles, boolean cancelable) {
		super(type, bubbles, cancelable);
	}
}
