package com.ibm.vida.rave.core.nativeImpl;

import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.util.Runnable;

/**
 * Timeouts and intervals (setTimeout, setInterval) on the Rave {@link Timer}.
 */
public final class EventQueue {

	private EventQueue() {
	}

	/** A scheduled function; the handle returned to callers. */
	private static final class Task implements TimerEvent {
		private final Runnable fn;
		private final boolean repeat;
		/**
		 * volatile so a cancel is seen by whichever thread runs the task.
		 */
		private volatile boolean cancelled;

		Task(Runnable fn, boolean repeat) {
			this.fn = fn;
			this.repeat = repeat;
		}

		public boolean run(double elapsed) {
			if (!cancelled) {
				fn.run();
			}
			// Returning true ends the task: a timeout after its one run, an interval at its first
			// tick after being cancelled.
			return cancelled || !repeat;
		}
	}

	/**
	 * Runs the function once, after the delay in milliseconds.
	 *
	 * @return a handle for {@link #clearTimeout(Object)}
	 */
	public static Object setTimeout(Runnable fn, double delay) {
		Task task = new Task(fn, false);
		Timer.INSTANCE.addEvent(task, delay);
		return task;
	}

	/**
	 * Runs the function every delay milliseconds (every frame if 0).
	 *
	 * @return a handle for {@link #clearInterval(Object)}
	 */
	public static Object setInterval(Runnable fn, double delay) {
		Task task = new Task(fn, true);
		Timer.INSTANCE.addEvent(task, delay, 0, delay);
		return task;
	}

	/** Cancels a timeout that has not run yet. */
	public static void clearTimeout(Object handle) {
		// Null and handles not made here are ignored.
		if (handle instanceof Task) {
			((Task) handle).cancelled = true;
		}
	}

	/** Cancels an interval. */
	public static void clearInterval(Object handle) {
		// Timeouts and intervals share one handle type, so either clear works on both.
		clearTimeout(handle);
	}
}
