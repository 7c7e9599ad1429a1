/*
 * Month interval: floors by taking Day's start of the day and setting the day of month to 1. It
 * steps by changing the month while keeping the day of month, and numbers a date by its month.
 */
package com.ibm.vida.rave.core.time;

public class Month extends TimeInterval {
	public static TimeInterval INSTANCE = new Month();

	private Month() {}

	@Override
	public IDate floor(IDate date) {
		IDate newdate = Day.INSTANCE.getValue(date);
		newdate.setDate(1);
		return newdate;
	}

	@Override
	public void step(IDate date, int offset) {
		date.setMonth(date.getMonth() + offset, date.getDate());
	}

	@Override
	public int number(IDate date) {
		return date.getMonth();
	}
}
