/*
 * Millisecond interval, the finest unit. floor and ceil return the given date object itself, and
 * step adds milliseconds through setMilliseconds. range is computed numerically instead of by
 * stepping a date.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.arrays.Range;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class Millisecond extends TimeInterval {

	public static TimeInterval INSTANCE = new Millisecond();

	private Millisecond() {}
	@Override
	public IDate floor(IDate date) {
		return date;
	}

	@Override
	public void step(IDate date, int offset) {
		date.setMilliseconds(date.getMilliseconds() + offset);
	}

	@Override
	public int number(IDate date) {
		return date.getMilliseconds();
	}

	@Override
	public IDate ceil(IDate date) {
		return date;
	}

	@Override
	public ArrayEx<Object> range(IDate t0, IDate t1, int dt) {
		ArrayEx<Object> result = new ArrayEx<Object>();
		// Starts at the first multiple of dt at or after t0. For example, t0 at 1005 ms with dt 10
		// starts at 1010. It then advances by dt toward t1 converted to a number.
		for (Number n : Range.create(
				Double.valueOf(Math.ceil(t0.getTime() / (double) dt) * dt),
				Double.valueOf(ObjectConverter.toDouble(t1)),
				Double.valueOf(dt))) {
			result.add(new Date(n.longValue()));
		}
		return result;
	}
}
