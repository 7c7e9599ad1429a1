/*
 * Extends ServerTimer but forwards every call, including flush and flushAll, to the timer of the
 * current rave context. The queue inherited from ServerTimer is therefore never used by these
 * methods, and events are scheduled on whichever context is active when addEvent runs.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;

final class ServerTimerContextRouter extends ServerTimer implements AWTRaveImageServiceContextRouter {
	public void flushAll() {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().flushAll();
	}
	public void addEvent(TimerEvent callback,double delay,double offset) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().addEvent(callback, delay, offset);
	}
	public void addEvent(TimerEvent callback,double delay,double offset,double multiple) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().addEvent(callback, delay, offset, multiple);
	}
	/**
	 * The answer comes from the current context's timer, not from this object.
	 */
	public boolean isTimerThread() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().isTimerThread();
	}
	public void flush() {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().flush();
	}
	public double currentTime() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getTimer().currentTime();
	}
}
