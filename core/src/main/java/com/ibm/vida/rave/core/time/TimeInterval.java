/*
 * Base of the local intervals. Subclasses supply floor, step and number, and getValue is floor.
 * round, ceil, offset and range are derived from these. createDate keeps a DateUTC input as a
 * DateUTC, so copies made by the UTC wrapper stay UTC through every derived method.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

abstract public class TimeInterval implements TimeIntervalFunction, ITimeInterval {

	/**
	 * Each interval gets its own UTC wrapper that delegates back to this instance.
	 */
	public final ITimeInterval utc = new TimeIntervalUTC(this);
	/* unused instance; loads TimeIntervalUTC together with this class */
	private static final TimeIntervalUTC utc_load_flag_unused = new TimeIntervalUTC(null);
	
	TimeInterval() {}
	
	@Override
	public final boolean hasRangeMethod() {return true;}

	@Override
	public IDate round(IDate date) {
		IDate d0 = getValue(date);
		IDate d1 = offset(d0, 1);
        // Ties go to the later boundary: for hours, 10:30 is equally far from 10:00 and 11:00 and
        // rounds to 11:00.
        return date.getTime() - d0.getTime() < d1.getTime() - date.getTime() ? d0 : d1;
	}

	@Override
	public IDate ceil(IDate date) {
		// Backing off one millisecond before flooring and stepping one unit makes a date already
		// on a boundary map to itself. For example, 11:00 becomes 10:59:59.999, floors to 10:00,
		// and steps to 11:00.
		IDate localDate = createDate(date, date.getTime() - 1);
        localDate = getValue(localDate);
        step(localDate, 1);
        return localDate;
	}

	@Override
	public IDate offset(IDate date, int k) {
		// step mutates its argument, so it works on a copy and the caller's date is left as it
		// was.
		IDate newDate = createDate(date, date.getTime());
        step(newDate, k);
        return newDate;		
	}

	@Override
	public ArrayEx<Object> range(IDate t0, IDate t1, int dt) {
        IDate time = ceil(t0);
        ArrayEx<Object> times = new ArrayEx<Object>();
        // When dt is above 1, only times whose number is a multiple of dt are kept, because a
        // remainder of 0 converts to false. For hours with dt 6, that keeps 0, 6, 12 and 18.
        if (dt > 1) {
            // t1 itself is excluded, and an empty array results when ceil(t0) is not before t1.
            while (time.getTime() < t1.getTime()) {
            	if (!ObjectConverter.toBoolean(number(time) % dt)) {
            		// time is mutated on each step, so a new Date is pushed for each kept value.
            		times.push(new Date(time.getTime()));
            	}
            	step(time, 1);
            }
        } else {
            while (time.getTime() < t1.getTime()) {
            	times.push(new Date(time.getTime()));
            	step(time, 1);
            }
        }

        return times;
	}
	
	@Override
	public IDate getValue(IDate start) {
		return floor(start);
	}
		
	@Override
	abstract public IDate floor(IDate start);
	@Override
	abstract public void step(IDate date, int offset);
	@Override
	abstract public int number(IDate date);
	
	protected IDate createDate(IDate date, long time) {
		IDate newdate = date instanceof DateUTC ? new DateUTC(time) : new Date(time);
		return newdate;
	}
}
