/*
 * Second interval: floors and steps the raw epoch milliseconds in units of 1000 with no timezone
 * adjustment, and numbers a date by its local second.
 */
package com.ibm.vida.rave.core.time;

public class Second extends TimeInterval {

	public static TimeInterval INSTANCE = new Second();

	private Second() {}

	@Override
	public IDate floor(IDate date) {
		return createDate(date, (long)(Math.floor(date.getTime() / 1000.0) * 1000.0));
	}

	@Override
	public void step(IDate date, int offset) {
		date.setTime((long)(date.getTime() + Math.floor(offset) * 1000.0));
	}
	
	@Override
	public int number(IDate date) {
		return date.getSeconds();
	}
}
