/*
 * Week interval keyed by a day index. floor moves back from Day's start of the day by (weekday +
 * dayIndex) mod 7 days, and step moves by whole weeks through setDate. number counts weeks using
 * the weekday of the year's first day.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.internal.time.TimeUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class Week extends TimeInterval {
	private final int dayIndex;

	public Week(int index) {
		this.dayIndex = index;
	}
	
	@Override
	public IDate floor(IDate date) {
		IDate newDate = Day.INSTANCE.getValue(date);
	    newDate.setDate(newDate.getDate() - (newDate.getDay() + dayIndex) % 7);
	    return newDate;
	}

	@Override
	public void step(IDate date, int offset) {
        date.setDate((int)(date.getDate() + Math.floor(offset) * 7));
	}
	
	@Override
	public int number(IDate date) {
		int day = Year.INSTANCE.getValue(date).getDay();
		// Subtracts 1 when the year's first weekday differs from dayIndex. With dayOfYear 10,
		// first weekday 3 and dayIndex 0, the result is (10 + 3) / 7 - 1 = 0.
		int result = (int)(Math.floor((TimeUtil.dayOfYear(date) + (day + dayIndex) % 7)/7) - ObjectConverter.toNumber(day != dayIndex));
		return result;
				
	}
}
