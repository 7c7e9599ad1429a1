package com.ibm.vida.rave.core.event;

/**
 * The base of all events: a type, the object the event is dispatched for, and the event that caused it.
 *
 * @param <T> the type of the event target
 */
public class BaseEvent<T> {

	/** The event type, such as "click" or "dragstart". */
	public String type;

	/** The object the event is dispatched for. */
	public T target;

	/** The event that caused this event, or null. */
	public BaseEvent<?> sourceEvent;

	/**
	 * Only the type is set here. target and sourceEvent start null.
	 */
	public BaseEvent(String type) {
		this.type = type;
	}
}
