package com.ibm.vida.rave.core.nativeImpl.time;

import com.ibm.vida.rave.core.time.IDate;
import com.ibm.vida.rave.core.time.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of IDate in Native side, wrapper for Java's Calendar class<br>
 * Mostly it's just a bridging to navigate to proper functions. 
 * @see com.ibm.vida.rave.core.time.IDate 
 */ 
public class Date implements IDate {
	// All methods layer on top of an underlying native date object. 
	// By default (when constructor is invoked without arguments,) the date will use machine time,
	// otherwise, the date is converted to UTC using this underlying data.
	
	private final Calendar date;
	
	/**
	 * The default zone is read once, at class load; a later TimeZone.setDefault is not seen.
	 */
	private final static TimeZone LOCAL_TIMEZONE = TimeZone.getDefault();
	private final static TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    
	/** Creates a Date object for the current instant.*/
	public Date() {
		// The current instant, read in the local zone.
		date = Calendar.getInstance(LOCAL_TIMEZONE);
	}

	/** Returns a date object of the passed in ms, using UTC */
	public Date(long value) {
		// The zone does not change the instant; the getters switch it as needed.
		date = Calendar.getInstance(UTC_TIMEZONE);
		date.setTimeInMillis(value);
        int check = date.get(Calendar.HOUR_OF_DAY);	// to trigger recompute
	}

	/** Returns a date object based on the date string, assumed to be in UTC
	 * @param dateString String date value in either UTC in default formats or locale-free (UTC allowed)
	 */
	public Date(String dateString) {
		date = Calendar.getInstance(UTC_TIMEZONE);
		date.setTimeInMillis(parse(dateString));
        int check = date.get(Calendar.HOUR_OF_DAY);	// to trigger recompute
	} 

    /** Returns date a date object corresponding to the provided date params, assuming local time zone. */
    public Date(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		// Months are 0-based as in Calendar, so 0 is January. Calendar is lenient, so out-of-range
		// fields roll over: month 12 gives January of the next year.
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, day, hour, minute, second);
		date.set(Calendar.MILLISECOND, millisecond);
        long check = date.getTimeInMillis();	// to trigger recompute
    }
	/** Returns date a date object corresponding to the provided date params, assuming local time zone. */
	public Date(int year, int month, int day, int hour, int minute, int second) {
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, day, hour, minute, second);
        long check = date.getTimeInMillis();	// to trigger recompute
	}
    /** Returns date a date object corresponding to the provided date params, assuming local time zone. */
    public Date(int year, int month, int day, int hour, int minute) {
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, day, hour, minute);
        long check = date.getTimeInMillis();	// to trigger recompute
    }
	/** Returns date a date object corresponding to the provided date params, assuming local time zone. */
	public Date(int year, int month, int day, int hour) {
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, day, hour, 0);
        long check = date.getTimeInMillis();	// to trigger recompute
	}
	/** Returns date a date object corresponding to the provided date params, assuming local time zone. */
	public Date(int year, int month, int day) {
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, day, 0, 0, 0);
        long check = date.getTimeInMillis();	// to trigger recompute
	}
	/** Returns date a date object corresponding to the provided date params, assuming local time zone and relative to first of month. */
	public Date(int year, int month) {
		date = getResetLocalTimeCalendarInstance();
		date.set(year, month, 1);
        long check = date.getTimeInMillis();	// to trigger recompute
	}

	private Calendar getResetLocalTimeCalendarInstance() {
		// getInstance starts at the current time. Resetting to 0 stops fields that are not set,
		// such as milliseconds in the six-argument constructor, from keeping the current time's
		// values.
		Calendar newDate = Calendar.getInstance(LOCAL_TIMEZONE);
	    // reset the timeInMillis, otherwise original is maintained..
	    newDate.setTimeInMillis(0);
	    return newDate;
	}

	/** Returns current time in milliseconds since the epoch */
    public static long now() {
    	return (new Date()).getTime();
    }
    
    /**
     * Parse a string into a number representing a time, (the difference between a given datetime and a reference datetime in milliseconds).
     */
    public static long parse(String string) {
    	// An unrecognised format gives 0, the same as the epoch instant.
    	String format = DateUtil.determineDateFormat(string);
    	if (format == null) {
    		return 0;
    	}
    	// check if string is in UTC
    	if (DateUtil.isUTC(string)) {
    		return Time.getInstance().format.utc.create(format).parse(string).getTime();		
    	} else {
    		return Time.getInstance().format.create(format).parse(string).getTime();							
    	}
    }

	/** @see IDate#getDate() */
	@Override
	public int getDate() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
		return date.get(Calendar.DATE);
	}
	/** @see IDate#getDay() */
	@Override
	public int getDay() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
		int iDay = date.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK is 1 for Sunday, so subtracting one gives 0 for Sunday through 6 for
		// Saturday.
		return iDay-1;
	}
	/** @see IDate#getFullYear() */
	@Override
	public int getFullYear() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
		return date.get(Calendar.YEAR);
	}
	/** @see IDate#getHours() */
	@Override
	public int getHours() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
		return date.get(Calendar.HOUR_OF_DAY);
	}
	/** @see IDate#getMilliseconds() */
	@Override
	public int getMilliseconds() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
		return date.get(Calendar.MILLISECOND);
	}
	/** @see IDate#getMinutes() */
	@Override
	public int getMinutes() {
		adjustCalendarTimeZone(LOCAL_TIMEZONE);
        return date.get(Calendar.MINUTE);
    } 
    
    /** @see IDate#getMonth() */
    @Override
    public int getMonth() {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        return date.get(Calendar.MONTH);
    } 
    /** @see IDate#getSeconds() */
    @Override
    public int getSeconds() {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
    	return date.get(Calendar.SECOND);
    }
    /** @see IDate#getTime() */
    @Override
    public long getTime() {
    	// The instant is the same in any zone; the switch only fixes which zone later field reads
    	// use.
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.getTimeInMillis();
    }
    /** @see IDate#getTimezoneOffset() */
    @Override
    public int getTimezoneOffset() {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        // return offset from UTC in minutes
        return -(date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET))/60000;
    }
    /** @see IDate#getUTCDate() */
    @Override
    public int getUTCDate() {
	    adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.DATE);
    }
    /** @see IDate#getUTCDay() */
    @Override
    public int getUTCDay() {
	    adjustCalendarTimeZone(UTC_TIMEZONE);
		int iDay = date.get(Calendar.DAY_OF_WEEK);
		return iDay-1;
    }
	/** @see IDate#getUTCFullYear() */
    @Override
    public int getUTCFullYear() {
	    adjustCalendarTimeZone(UTC_TIMEZONE);
        return date.get(Calendar.YEAR);
    }
    /** @see IDate#getUTCHours() */
    @Override
    public int getUTCHours() {
	    adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.HOUR_OF_DAY);
    }   
    /** @see IDate#getUTCMilliseconds() */
    @Override
    public int getUTCMilliseconds() {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.MILLISECOND);
    }
    /** @see IDate#getUTCMinutes() */
    @Override
    public int getUTCMinutes() {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.MINUTE);
    }
    /** @see IDate#getUTCMonth() */
    @Override
    public int getUTCMonth() {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.MONTH);
    }
    /** @see IDate#getUTCSeconds() */
    @Override
    public int getUTCSeconds() {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	return date.get(Calendar.SECOND);
    }    
    /** @see IDate#setDate(int) */
    @Override
    public long setDate(int day) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
    	// Lenient Calendar: setDate(32) in January gives February 1. Each setter returns the new
    	// instant in milliseconds.
    	date.set(Calendar.DATE, day);
    	return date.getTimeInMillis();
    }
    /** @see IDate#setFullYear(int, int, int) */
    @Override
    public long setFullYear(int year, int month, int day) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
    	// month is 0-based.
    	date.set(year, month, day);
    	return date.getTimeInMillis();
    }
    /** @see IDate#setHours(int, int, int, int) */
    @Override
    public long setHours(int hours, int minutes, int seconds, int milliseconds) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
    	date.set(Calendar.HOUR_OF_DAY, hours);
        date.set(Calendar.MINUTE, minutes);
		date.set(Calendar.SECOND, seconds);
        date.set(Calendar.MILLISECOND, milliseconds);
        return date.getTimeInMillis();
    }    
   /** @see IDate#setMilliseconds(int) */
    @Override
    public long setMilliseconds(int milis) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        date.set(Calendar.MILLISECOND, milis);
        return date.getTimeInMillis();
    }
    /** @see IDate#setMinutes(int) */
    @Override
    public long setMinutes(int minutes) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        date.set(Calendar.MINUTE, minutes);
        return date.getTimeInMillis();
	}
    /** @see IDate#setMonth(int, int) */
    @Override
    public long setMonth(int month, int day) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DATE, day);
        return date.getTimeInMillis();
    }
    /** @see IDate#setSeconds(int) */
    @Override
    public long setSeconds(int seconds) {
    	adjustCalendarTimeZone(LOCAL_TIMEZONE);
        date.set(Calendar.SECOND, seconds);
        return date.getTimeInMillis();
    }
    /** @see IDate#setTime(long) */
    @Override
    public long setTime(long time) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	date.setTimeInMillis(time);
    	return date.getTimeInMillis();
    }
    
    /** Sets the date according to UTC TimeZone */
    @Override
    public long setUTCDate(int day) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	date.set(Calendar.DATE, day);
    	return date.getTimeInMillis();
    }
    /** @see IDate#setUTCFullYear(int, int, int) */
    @Override
    public long setUTCFullYear(int year, int month, int day) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	date.set(year, month, day);
    	return date.getTimeInMillis();
    }
    /** @see IDate#setUTCHours(int, int, int, int) */
    @Override
    public long setUTCHours(int hours, int minutes, int seconds, int milliseconds) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	date.set(Calendar.HOUR_OF_DAY, hours);
        date.set(Calendar.MINUTE, minutes);
		date.set(Calendar.SECOND, seconds);
        date.set(Calendar.MILLISECOND, milliseconds);
        return date.getTimeInMillis();
    }    
    /** @see IDate#setUTCMilliseconds(int) */
    @Override
    public long setUTCMilliseconds(int millis) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
    	date.set(Calendar.MILLISECOND, millis);
        return date.getTimeInMillis();
    }
    /** @see IDate#setUTCMinutes(int) */
    @Override
    public long setUTCMinutes(int minutes) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
        date.set(Calendar.MINUTE, minutes);
        return date.getTimeInMillis();
    }
    /** @see IDate#setUTCSeconds(int) */
    @Override
    public long setUTCSeconds(int seconds) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
        date.set(Calendar.SECOND, seconds);
        return date.getTimeInMillis();
    }
    /** @see IDate#setUTCMonth(int, int) */
    @Override
    public long setUTCMonth(int month, int day) {
    	adjustCalendarTimeZone(UTC_TIMEZONE);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DATE, day);
        return date.getTimeInMillis();
    }
    
    /** Returns UTC milliseconds for the given date fields. */
    public static long UTC(int year, int month) {
    	year = yearCenturyCheck(year);
    	
		// Reset to 0 in UTC, where the epoch is midnight, so omitted fields are 0. For example,
		// UTC(2014, 1) gives 2014-02-01T00:00:00.000Z.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, 1);
		
		return utc.getTimeInMillis();
    }
    /** Returns UTC milliseconds for the given date fields. */
    public static long UTC(int year, int month, int day) {
    	year = yearCenturyCheck(year);
    	
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, day);
		
		return utc.getTimeInMillis();
    }   
    /** Returns UTC milliseconds for the given date fields. */
    public static long UTC(int year, int month, int day, int hour) {
    	year = yearCenturyCheck(year);
    	
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, day);
		utc.set(year, month, day, hour, 0);
		
		return utc.getTimeInMillis();
    }    
    /** Returns UTC milliseconds for the given date fields. */
	public static long UTC(int year, int month, int day, int hour, int minute) {
		year = yearCenturyCheck(year);
		
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, day, hour, minute);
		
		return utc.getTimeInMillis();
	}
    /** Returns UTC milliseconds for the given date fields. */
	public static long UTC(int year, int month, int day, int hour, int minute, int second) {
		year = yearCenturyCheck(year);

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, day, hour, minute, second);

		return utc.getTimeInMillis();
	}
    /** Returns UTC milliseconds for the given date fields. */
	public static long UTC(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		year = yearCenturyCheck(year);

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(0);
		utc.set(year, month, day, hour, minute, second);
		utc.set(Calendar.MILLISECOND, millisecond);
		
		return utc.getTimeInMillis();
	}
	
	// two-digit years are taken as 19xx
	private static int yearCenturyCheck(int year) {
		// Only 0..99 is shifted, so 14 becomes 1914, while 100 and negative years stay as given.
		// Only the UTC methods apply this, not the constructors.
		if( 0 <= year && year < 100) {
			year += 1900;
		} 
		return year;
	}
	
	@Override
	public IDate getDateObject() {
		return this;
	}
	/** @see IDate#toISOString() */
	@Override
	public String toISOString() {
		/**
		 * Sample: 2014-02-12T00:00:00.000Z
    	 */

		//pad milliseconds to 3 digits
		int ms = this.getUTCMilliseconds(); 
		// Pads to three digits: 5 becomes "005" and 45 becomes "045".
		String updatedms = ms < 10? "00" : (ms < 100 ? "0" : "");
		updatedms += ms;
		
		// The year is not padded, so years below 1000 have fewer than four digits.
		return this.getUTCFullYear() + "-" + 
			   pad2(this.getUTCMonth()+1) + "-" + //Convert 0 based month to 1 based
				pad2(this.getUTCDate()) + "T" +
				pad2(this.getUTCHours()) + ":" +
				pad2(this.getUTCMinutes()) + ":" +
				pad2(this.getUTCSeconds()) + "." +
				updatedms + "Z";
    }

	// pad a field to 2 digits
	private static String pad2(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private void adjustCalendarTimeZone(TimeZone timeZone) {
		// An identity check is enough because only the two zone constants are ever passed.
		// setTimeZone keeps the instant and recomputes the fields.
		if (date.getTimeZone() != timeZone) {
			date.setTimeZone(timeZone);
		}
	}
	
	// thu may 08 2014 17:33:35 gmt-0700 (pacific daylight time)    
	@Override
	public String toString() {
        // SimpleDateFormat formats in the JVM default zone and locale, whatever zone the calendar
        // is in. The day and month names follow the locale.
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("EEE MMM d yyyy HH:mm:ss 'GMT'Z (z)");
        return formatter.format(date.getTime());
    }
}
