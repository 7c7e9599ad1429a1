/*
 * Timer base that requires a flushAll method for pending events.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.nativeImpl.timer.Timer;

/**
 * A {@link Timer} implementation.
 */
abstract class AbstractServerTimer extends Timer {

	public abstract void flushAll();
}
