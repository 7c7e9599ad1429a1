/*
 * Minute interval: floors and steps the raw epoch milliseconds in units of 60000 with no timezone
 * adjustment, and numbers a date by its local minute.
 */
package com.ibm.vida.rave.core.time;

public class Minute extends TimeInterval {

	public static TimeInterval INSTANCE = new Minute();

	private Minute() {}

	@Override
	public IDate floor(IDate date) {
		return createDate(date, (long)(Math.floor(date.getTime() / 60000.0) * 60000.0));
	}

	@Override
	public void step(IDate date, int offset) {
		date.setTime((long)(date.getTime() + Math.floor(offset) * 60000.0));
	}

	@Override
	public int number(IDate date) {
		return date.getMinutes();
	}
}
