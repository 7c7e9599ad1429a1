package com.ibm.vida.rave.core.event;

import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * An event dispatched through the scene graph: capturing, at target and bubbling phases.
 */
public class Event extends BaseEvent<SceneNode> {

	/** Whether the event bubbles up from the target to its ancestors. */
	public boolean bubbles;

	/** Whether the default action of the event can be prevented. */
	public final boolean cancelable;

	/** The node whose listeners are currently being notified. */
	public SceneNode currentTarget;

	/** 0: none, 1: capturing, 2: at target, 3: bubbling. */
	public int eventPhase;

	/** Whether {@link #preventDefault()} was called on a cancelable event. */
	public boolean defaultPrevented;

	/** Whether the event must not reach further nodes. */
	public boolean propagationStopped;

	/** Whether the event must not reach further listeners. */
	public boolean immediatePropagationStopped;

	/** The time the event was created, in milliseconds. */
	public double timeStamp;

	/**
	 * timeStamp is the wall-clock time at construction, not at dispatch.
	 */
	public Event(String type, boolean bubbles, boolean cancelable) {
		super(type);
		this.bubbles = bubbles;
		this.cancelable = cancelable;
		this.timeStamp = System.currentTimeMillis();
	}

	/**
	 * Cancels the default action of the event, if it is cancelable.
	 */
	public void preventDefault() {
		// On a non-cancelable event this does nothing, and defaultPrevented stays false.
		if (cancelable) {
			defaultPrevented = true;
		}
	}

	/**
	 * Stops the event from reaching any other listener, on this node or any other.
	 */
	public void stopImmediatePropagation() {
		// Also sets propagationStopped, so checking that flag alone covers both ways of stopping.
		propagationStopped = true;
		immediatePropagationStopped = true;
	}
}
