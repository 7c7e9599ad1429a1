/*
 * Year interval: floors through Day's start of the day and then sets January 1. It steps by
 * changing the full year while keeping month and day, and numbers a date by its full year.
 */
package com.ibm.vida.rave.core.time;

public class Year extends TimeInterval {
	public static TimeInterval INSTANCE = new Year();

	private Year() {}
	
	@Override
	public IDate floor(IDate date) {
		IDate newdate = Day.INSTANCE.getValue(date);
		newdate.setMonth(0, 1);
		return newdate;
	}

	@Override
	public void step(IDate date, int offset) {
		date.setFullYear(date.getFullYear() + offset, date.getMonth(), date.getDate());
	}

	@Override
	public int number(IDate date) {
		return date.getFullYear();
	}
}
