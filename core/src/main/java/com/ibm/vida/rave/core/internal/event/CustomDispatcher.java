package com.ibm.vida.rave.core.internal.event;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.selector.RunFunction;

/**
 * A dispatcher of custom events for a target, such as a behavior (d3_eventDispatch). While its listeners run, the
 * dispatched event is the current event ({@code Rave.event}), with the event that was current before as its source
 * event.
 *
 * @param <E> the event type
 * @param <T> the type of the target
 * @param <C> the type of the context the listeners are called with
 */
public final class CustomDispatcher<E extends BaseEvent<T>, T, C> {

	/**
	 * Dispatches events for one listener context.
	 */
	@FunctionClass("dispatch")
	@SwiftClosure("dispatch")
	public interface DispatchContext<E, T> {
		void dispatch(E event);
	}

	private final T target;
	private final Dispatcher<C> dispatcher;

	private CustomDispatcher(T target, String... types) {
		this.target = target;
		this.dispatcher = Dispatcher.create(types);
	}

	public static <E extends BaseEvent<T>, T, C> CustomDispatcher<E, T, C> create(T target, String... types) {
		return new CustomDispatcher<E, T, C>(target, types);
	}

	/**
	 * Returns a function that dispatches events to the listeners with the given context, and data, index, group
	 * index and the event as arguments.
	 */
	public DispatchContext<E, T> of(final C context, final Object data, final int index, final int groupIndex) {
		final CustomDispatcher<E, T, C> self = this;
		return new DispatchContext<E, T>() {
			public void dispatch(E event) {
				EventTracker tracker = EventTracker.INSTANCE;
				// Saves the current event so that it can be restored after this dispatch. The new
				// event records it as its source.
				BaseEvent<?> previous = tracker.get();
				event.sourceEvent = previous;
				event.target = self.target;
				tracker.set(event);
				try {
					Dispatcher.Type<C> type = self.dispatcher.get(event.type);
					// An event of a type with no registration reaches no listener, but it is still
					// made current and then restored.
					if (type != null) {
						type.fire(context, data, index, groupIndex, event);
					}
				} finally {
					// Runs even when a listener throws, so a finished event never stays current.
					tracker.set(previous);
				}
			}
		};
	}

	public RunFunction<? super C> on(String type) {
		return dispatcher.on(type);
	}

	public CustomDispatcher<E, T, C> on(String type, RunFunction<? super C> listener) {
		dispatcher.on(type, listener);
		return this;
	}
}
