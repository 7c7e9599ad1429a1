package com.ibm.vida.rave.core.nativeImpl.event;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.Event;

/**
 * Tracks the event being handled ({@code Rave.event}, d3.event) in the current Rave context.
 */
public final class EventTracker {

	@InlineStringConstant
	private static final String CURRENT_EVENT_KEY = "CURRENT_EVENT_KEY";

	public static final EventTracker INSTANCE = new EventTracker();

	private EventTracker() {
	}

	/**
	 * Returns the current event, or null when no event is being handled.
	 */
	@SuppressWarnings("unchecked")
	public <E extends BaseEvent<?>> E get() {
		// The event is stored per Rave context, so each context has its own current event.
		return (E) RaveContextManager.INSTANCE.getRaveContext().getData(CURRENT_EVENT_KEY);
	}

	/**
	 * Sets the current event; null clears it.
	 */
	public void set(BaseEvent<?> event) {
		if (event != null) {
			RaveContextManager.INSTANCE.getRaveContext().putData(CURRENT_EVENT_KEY, event);
		} else {
			// Null removes the entry rather than storing null; get then returns null.
			RaveContextManager.INSTANCE.getRaveContext().removeData(CURRENT_EVENT_KEY);
		}
	}

	/**
	 * Returns the event that started the chain of events leading to the current one (d3_eventSource).
	 */
	public BaseEvent<?> source() {
		BaseEvent<?> e = get();
		// Follows sourceEvent links to the first event. Returns the current event itself if it has
		// no source, and null if there is none.
		while (e != null && e.sourceEvent != null) {
			e = e.sourceEvent;
		}
		return e;
	}

	/**
	 * Cancels the default action of the current event, if it is a cancelable scene event.
	 */
	public void preventDefault() {
		BaseEvent<?> e = get();
		// Only Event can cancel. Other event types are ignored, and so is the case of no event.
		if (e instanceof Event) {
			((Event) e).preventDefault();
		}
	}
}
