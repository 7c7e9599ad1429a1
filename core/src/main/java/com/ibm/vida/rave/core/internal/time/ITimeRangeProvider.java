package com.ibm.vida.rave.core.internal.time;

/**
 * Something that gives the dates of a time range: either a time interval (with a range method)
 * or a time range function such as Rave.time.days.
 */
public interface ITimeRangeProvider {
	/**
	 * @return true if this is an ITimeInterval, whose range method gives the dates; false if it is
	 *         a TimeRangeValueFunction, whose getValue gives them
	 */
	boolean hasRangeMethod();
}
