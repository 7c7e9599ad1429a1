package com.ibm.vida.rave.core.internal.selector;

import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.EventListener;
import com.ibm.vida.rave.core.selector.SelectorEventListener;

/**
 * The node listener that a selection registers for a {@link SelectorEventListener}; it keeps that listener
 * so that the selection can give it back (see Selector.on(String)).
 *
 * @param <E> the event type
 */
public abstract class InternalEventListener<E extends Event> implements EventListener<E> {

	/** The selection listener notified through this node listener. */
	public SelectorEventListener<E> _listener;
}
