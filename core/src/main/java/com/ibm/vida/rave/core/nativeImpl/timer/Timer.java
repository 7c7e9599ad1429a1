package com.ibm.vida.rave.core.nativeImpl.timer;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;

/**
 * The Rave timer (d3.timer): a queue of callbacks, each called repeatedly from the time it becomes due until it
 * returns true.
 * <p>
 * {@link #INSTANCE} runs its callbacks on a thread of its own, one frame at a time. Timers created with the public
 * constructor have no thread: their callbacks run when {@link #flush()} is called.
 */
public class Timer {

	/** The period, in milliseconds, of a callback that asks to be called every frame. */
	private static final double FRAME = 15.0;

	/**
	 * Its thread is started on the first addEvent, not here. It is a daemon, so it never keeps the
	 * JVM alive.
	 */
	public static Timer INSTANCE = new Timer(true);

	/**
	 * A queued callback.
	 */
	public static final class QueueItem {
		public TimerEvent callback;
		/** The time the callback becomes due; it receives the time elapsed since then. */
		public double time;
		/** The time of the next call. */
		public double execTime;
		/** The period between calls; 0 or less calls every frame. */
		public double delay;
		/** Whether the callback is done. */
		public boolean complete;
		public QueueItem next;
	}

	/** The sentinel before the first queued callback. */
	protected QueueItem head = new QueueItem();

	/** The last queued callback, or the head. */
	protected QueueItem tail = head;

	/** The start time of the last frame. */
	protected double time;

	private final boolean threaded;
	private Thread thread;

	/**
	 * Creates a timer whose callbacks run when {@link #flush()} is called, on the thread that creates it.
	 */
	public Timer() {
		this.threaded = false;
		// This makes isTimerThread true on the thread that calls flush.
		this.thread = Thread.currentThread();
	}

	private Timer(boolean threaded) {
		this.threaded = threaded;
	}

	/** Calls the callback every frame, from now on. */
	public void addEvent(TimerEvent callback) {
		addEvent(callback, 0, 0, 0);
	}

	/** Calls the callback every frame, from the given delay on. */
	public void addEvent(TimerEvent callback, double delay) {
		addEvent(callback, delay, 0, 0);
	}

	/**
	 * Calls the callback every frame, from the given delay after now plus the offset on.
	 */
	public void addEvent(TimerEvent callback, double delay, double offset) {
		addEvent(callback, delay, offset, 0);
	}

	/**
	 * Calls the callback from the given delay after now plus the offset on, every {@code multiple} milliseconds
	 * (every frame if 0 or less), until it returns true.
	 */
	public void addEvent(TimerEvent callback, double delay, double offset, double multiple) {
		QueueItem item = new QueueItem();
		item.callback = callback;
		// Offset 0 and delay 100 make the first call due 100 ms from now. The callback then
		// receives about 0 as elapsed.
		item.time = Lang.now() + offset + delay;
		item.execTime = item.time;
		item.delay = multiple;
		synchronized (this) {
			tail.next = item;
			tail = item;
			if (threaded) {
				if (thread == null) {
					thread = new Thread(this::loop, "Rave Timer");
					thread.setDaemon(true);
					thread.start();
				}
				// Wakes the loop so it recomputes its wait, since the new item may be due sooner.
				notifyAll();
			}
		}
	}

	/**
	 * Returns true if the calling thread is the one that runs the callbacks.
	 */
	public boolean isTimerThread() {
		return Thread.currentThread() == thread;
	}

	/**
	 * Returns the current time in milliseconds.
	 */
	public double currentTime() {
		return Lang.now();
	}

	/**
	 * Immediately calls the callbacks that are due, and removes the ones that are done (d3.timer.flush).
	 */
	public void flush() {
		runFrame();
	}

	private void loop() {
		while (true) {
			synchronized (this) {
				double wait = nextDue() - Lang.now();
				if (wait > 0) {
					try {
						// The ceil keeps a wait below 1 ms from becoming wait(0), which waits
						// until notified. The infinite case (empty queue) waits for the next
						// addEvent.
						wait(Double.isInfinite(wait) ? 0 : (long) Math.ceil(wait));
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
			}
			// Callbacks run without this lock, so they and other threads can call addEvent
			// meanwhile.
			runFrame();
		}
	}

	/** Returns the earliest time a queued callback is due, infinity if there is none. Call with the lock held. */
	private double nextDue() {
		double due = Double.POSITIVE_INFINITY;
		for (QueueItem i = head.next; i != null; i = i.next) {
			due = Math.min(due, i.execTime);
		}
		return due;
	}

	private final Object frameLock = new Object();

	private void runFrame() {
		// Keeps flush and the thread's loop from running frames at the same time.
		synchronized (frameLock) {
			QueueItem last;
			synchronized (this) {
				// Items added after this snapshot, even by a callback of this frame, first run in
				// the next frame.
				last = tail;
			}
			if (last == head) {
				return;
			}
			double now = Lang.now();
			time = now;
			for (QueueItem i = head.next; i != null; i = i.next) {
				if (!i.complete && now >= i.execTime) {
					try {
						i.complete = i.callback.run(now - i.time);
					} catch (RuntimeException e) {
						i.complete = true;
						e.printStackTrace();
					}
					if (!i.complete) {
						// The next call counts from now, so missed periods are not caught up. A
						// delay of 0 gives now + 15.
						i.execTime = now + (i.delay <= 0 ? FRAME : i.delay);
					}
				}
				if (i == last) {
					break;
				}
			}
			synchronized (this) {
				QueueItem previous = head;
				for (QueueItem i = head.next; i != null; i = i.next) {
					if (i.complete) {
						previous.next = i.next;
					} else {
						previous = i;
					}
				}
				// When every item is removed, tail falls back to the head.
				tail = previous;
			}
		}
	}
}
