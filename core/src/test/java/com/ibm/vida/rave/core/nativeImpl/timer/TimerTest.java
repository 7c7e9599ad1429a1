/*
 * Drives a private Timer by hand through flush, then checks the shared instance runs events on its
 * own. The first callback counts calls and returns true on the third, which must remove it. A
 * latch lets the polling loop stop early.
 */
package com.ibm.vida.rave.core.nativeImpl.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/** d3.timer: a callback runs from its delay on, every frame, until it returns true. */
public class TimerTest {

	@Test
	public void callbackRunsUntilItReturnsTrue() throws Exception {
		final Timer timer = new Timer();
		final List<Double> calls = new ArrayList<Double>();
		final CountDownLatch done = new CountDownLatch(3);
		timer.addEvent(elapsed -> {
			calls.add(elapsed);
			done.countDown();
			return calls.size() == 3;
		}, 30);
		// The event has a 30 ms delay, so a flush right after adding must run nothing.
		timer.flush();
		assertEquals("not due before its delay", 0, calls.size());
		final long end = System.currentTimeMillis() + 2000;
		// Polls every 20 ms for up to 2 seconds, flushing each time, until the latch shows three
		// calls.
		while (done.getCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			timer.flush();
		}
		assertEquals(3, calls.size());
		// Elapsed time is measured from the due time, so the first value is at least 0, and later
		// calls see larger values.
		assertTrue("elapsed counts from the due time", calls.get(0) >= 0 && calls.get(2) > calls.get(0));
		// Two more flushes 20 ms apart must not call a callback that already returned true.
		timer.flush();
		Thread.sleep(20);
		timer.flush();
		assertEquals("removed once it returned true", 3, calls.size());

		// the shared timer (unless an image service has replaced it, in a JVM shared with its tests)
		Assume.assumeTrue(Timer.INSTANCE.getClass() == Timer.class);
		final CountDownLatch fired = new CountDownLatch(1);
		final long start = System.nanoTime();
		Timer.INSTANCE.addEvent(elapsed -> {
			fired.countDown();
			return true;
		}, 40);
		// No flush is called here, so the callback can only run through the shared timer's own
		// scheduling.
		assertTrue("the shared timer fires on its own thread", fired.await(2, TimeUnit.SECONDS));
		// The callback may not fire before its 40 ms delay.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(40));
	}
}
