/*
 * Hour interval: floors a date to the start of its local hour, steps by whole hours of
 * milliseconds, and numbers a date by its local hour.
 */
package com.ibm.vida.rave.core.time;

public class Hour extends TimeInterval {

	public static TimeInterval INSTANCE = new Hour();

	private Hour() {}
	@Override
	public IDate floor(IDate date) {
		// The timezone offset is divided by 60 to get hours, so a 30-minute offset becomes 0.5.
		// Shifting by it before flooring and back after keeps the floor on the local hour.
		double offset = date.getTimezoneOffset() / 60.0;
		return createDate(date, (long)((Math.floor(date.getTime() / 3600000.0 - offset) + offset) * 3600000));
	}

	@Override
	public void step(IDate date, int offset) {
		date.setTime((long)(date.getTime() + Math.floor(offset) * 3600000));
	}

	@Override
	public int number(IDate date) {
		return date.getHours();
	}
}
