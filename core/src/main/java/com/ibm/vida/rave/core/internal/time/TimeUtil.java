package com.ibm.vida.rave.core.internal.time;

import com.ibm.vida.rave.core.time.IDate;
import com.ibm.vida.rave.core.time.Year;

/**
 * Time helpers.
 */
public final class TimeUtil {

	private static final double MS_PER_DAY = 864e5;
	private static final double MS_PER_MINUTE = 6e4;

	private TimeUtil() {
	}

	/**
	 * @return the zero-based day of the year of the date (0 for January 1st), in the date's own
	 *         time (local, or UTC for a DateUTC); daylight saving changes are compensated
	 */
	public static int dayOfYear(IDate date) {
		IDate year = Year.INSTANCE.getValue(date);
		// The offsets are in minutes. Suppose a date lies 90 local days after January 1st but
		// across a switch to daylight saving time. The raw difference is 90 days minus one hour,
		// which floors to 89. Adding back the hour gives 90.
		return (int) Math.floor((date.getTime() - year.getTime()
				- (date.getTimezoneOffset() - year.getTimezoneOffset()) * MS_PER_MINUTE) / MS_PER_DAY);
	}
}
