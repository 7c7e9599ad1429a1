/*
 * Runs the queued timer callbacks on demand instead of on a background clock. The queue is a
 * linked list starting after the head sentinel and ending at tail. flush makes one pass; flushAll
 * repeats passes until the queue is empty.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.nativeImpl.timer.Timer;

class ServerTimer extends AbstractServerTimer {
	public void flushAll() {
		long toWait = 0;
		// Each pass returns the wait until the next item is due; passing it back as
		// artificialDelay runs that item without sleeping. For example, an item due in 30 ms is
		// run on the next pass at now+30.
		while (head.next != null) {
			toWait = doRun(System.currentTimeMillis(),toWait);
		}
	}
	public void flush() {
		doRun(System.currentTimeMillis(),0);
	}
	private long doRun(long now, long artificialDelay) {
		Timer.QueueItem last = null;
		if (head.next == null) return 0;
		// Items appended by callbacks during this pass lie beyond last, so they are not run until
		// the next pass.
		last = tail;
		long artificialTime = now+artificialDelay;
		time = now;
		for (Timer.QueueItem i=head.next; i!=null; i=i.next) {
			if (artificialTime>=i.execTime) {
				try {
					i.complete = i.callback.run(artificialTime-i.time);
				} catch (Exception e) {
					// A callback that throws is treated as finished and is dropped.
					i.complete = true;
				}
				if (!i.complete) {
					double delay = i.delay<=0?15.0:i.delay;
					// The time the pass has spent so far is subtracted. For example, with delay 40
					// and 10 ms used, the item becomes due at now+30; with 50 ms used, it is due
					// at now.
					double frameDelay = delay-(System.currentTimeMillis()-now);
					if (frameDelay>0) {
						i.execTime = now+frameDelay;
					} else {
						i.execTime = now;
					}
				}
			}
			if (i==last) { break; }
		}
		long newNow = System.currentTimeMillis();
		double smallestDelayTime=Double.MAX_VALUE;
		Timer.QueueItem previousItem = head;
		for (Timer.QueueItem i=head.next; i!=null; i=i.next) {
			if (i.complete) {
				previousItem.next = i.next;
			} else {
				previousItem = i;
				// Once a due-now or overdue item is seen, the minimum stops updating and the
				// method returns 0.
				if(smallestDelayTime>0) {
					double t = i.execTime-newNow;
					if(t<smallestDelayTime) {
						smallestDelayTime=t;
					}
				}
			}
		}
		if(head.next!=null) {
			tail=previousItem;
		} else {
			tail=head;
		}
		if(smallestDelayTime>0 && smallestDelayTime!=Double.MAX_VALUE) {
			return((long)smallestDelayTime);
		} else {
			return(0);
		}
	}
}
