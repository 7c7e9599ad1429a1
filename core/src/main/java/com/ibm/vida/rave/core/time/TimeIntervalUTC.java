/*
 * Runs a wrapped interval in UTC: each method copies the given date's millisecond time into a new
 * DateUTC and passes that copy to the delegate. Date results come back through getDateObject,
 * while number and range return the delegate's value unchanged; getValue reuses floor.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.collections.ArrayEx;

public class TimeIntervalUTC implements TimeIntervalFunction, ITimeInterval {

	final private ITimeInterval delegate;
	
	public TimeIntervalUTC(TimeInterval interval) {
		delegate = interval;
	}
	
	@Override
	public boolean hasRangeMethod() {
		return true;
	}

	@Override
	public IDate round(IDate date) {
		return delegate.round(new DateUTC(date.getTime())).getDateObject();
	}

	@Override
	public IDate ceil(IDate date) {
		return delegate.ceil(new DateUTC(date.getTime())).getDateObject();
	}

	@Override
	public IDate offset(IDate date, int k) {
		return delegate.offset(new DateUTC(date.getTime()), k).getDateObject();
	}

	@Override
	public ArrayEx<Object> range(IDate t0, IDate t1, int dt) {
		// The returned array is the delegate's own result, with no conversion of its elements.
		return delegate.range(new DateUTC(t0.getTime()), new DateUTC(t1.getTime()), dt);
	}

	@Override
	public IDate floor(IDate date) {
		return delegate.floor(new DateUTC(date.getTime())).getDateObject();
	}

	@Override
	public void step(IDate date, int offset) {
		// step changes its argument in place, so the UTC copy's shifted time must be written back,
		// or the caller's date would stay unchanged.
		IDate utc = new DateUTC(date.getTime());
		delegate.step(utc, offset);
		date.setTime(utc.getTime());
	}

	@Override
	public int number(IDate date) {
		return delegate.number(new DateUTC(date.getTime()));
	}

	@Override
	public IDate getValue(IDate start) {
		return floor(start);
	}
}
