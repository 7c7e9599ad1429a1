package com.ibm.vida.rave.core.event;

import com.ibm.vida.rave.core.selector.RunFunction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatches named event types to registered listeners (d3.dispatch).
 * <p>
 * A listener is registered as "type" or "type.name"; registering another listener with the same name replaces the
 * previous one, and a null listener removes it. ".name" with a null listener removes that name from all types.
 *
 * @param <C> the type of the context the listeners are called with
 */
public final class Dispatcher<C> {

	/**
	 * Keeps the types in creation order, so a removal by ".name" visits them in that order.
	 */
	private final Map<String, Type<C>> types = new LinkedHashMap<String, Type<C>>();

	private Dispatcher() {
	}

	/**
	 * Creates a dispatcher for the given event types.
	 */
	public static <C> Dispatcher<C> create(String... types) {
		Dispatcher<C> dispatcher = new Dispatcher<C>();
		for (String type : types) {
			// A type listed twice ends up with a single empty Type.
			dispatcher.types.put(type, new Type<C>());
		}
		return dispatcher;
	}

	/**
	 * Returns the event type of the given name, or null if this dispatcher has no such type.
	 */
	public Type<C> get(String type) {
		return types.get(type);
	}

	/**
	 * Returns the listener registered for "type" or "type.name", or null.
	 */
	public RunFunction<? super C> on(String type) {
		int i = type.indexOf('.');
		// An unnamed listener is stored under the empty name, so "click" and "click." address the
		// same slot. The split is at the first '.', so "a.b.c" gives name "b.c".
		String name = i >= 0 ? type.substring(i + 1) : "";
		Type<C> t = types.get(i >= 0 ? type.substring(0, i) : type);
		return t != null ? t.get(name) : null;
	}

	/**
	 * Registers (or with a null listener removes) the listener for "type" or "type.name".
	 *
	 * @throws IllegalArgumentException if the type is unknown
	 */
	public Dispatcher<C> on(String type, RunFunction<? super C> listener) {
		int i = type.indexOf('.');
		String name = i >= 0 ? type.substring(i + 1) : "";
		String typeName = i >= 0 ? type.substring(0, i) : type;
		// An empty type ("" or ".name") only acts with a null listener. ".name" with a listener
		// changes nothing.
		if (typeName.length() > 0) {
			Type<C> t = types.get(typeName);
			if (t == null) {
				throw new IllegalArgumentException("unknown type: " + typeName);
			}
			t.set(name, listener);
		} else if (listener == null) {
			for (Type<C> t : types.values()) {
				t.set(name, null);
			}
		}
		return this;
	}

	/**
	 * The listeners of one event type.
	 */
	public static final class Type<C> {

		/** The listeners by name, in registration order. */
		private final Map<String, RunFunction<? super C>> listeners = new LinkedHashMap<String, RunFunction<? super C>>();

		RunFunction<? super C> get(String name) {
			return listeners.get(name);
		}

		/** Replaces (as the last registered) or, with a null listener, removes the named listener. */
		void set(String name, RunFunction<? super C> listener) {
			// Removing before putting moves a replaced listener to the end. A plain put on an
			// existing key would keep its old position.
			listeners.remove(name);
			if (listener != null) {
				listeners.put(name, listener);
			}
		}

		/**
		 * Calls each listener of this type, in registration order, with the context and arguments.
		 */
		public void fire(C context, Object... args) {
			// a copy, so listeners may register or remove listeners while being notified
			for (RunFunction<? super C> listener : new ArrayList<RunFunction<? super C>>(listeners.values())) {
				// An exception from a listener stops the listeners after it.
				listener.run(context, args);
			}
		}
	}
}
