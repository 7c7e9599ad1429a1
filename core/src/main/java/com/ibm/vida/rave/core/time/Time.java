/*
 * Lazily created singleton that holds the time helpers: local and UTC date scale factories, the
 * default-locale formatter, one interval per unit and per week start day, a range function per
 * interval, and week-of-year counters. Each TimeRange wraps an interval's range method and carries
 * a utc twin, which runs the same interval through TimeIntervalUTC. Callers reach all of these
 * through getInstance.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.time.TimeUtil;
import com.ibm.vida.rave.core.locale.Locale;
import com.ibm.vida.rave.core.locale.TimeFormat;

public class Time
{
	/**
	 * volatile makes the reference written inside the lock visible to threads that read it without
	 * locking.
	 */
	private static volatile Time INSTANCE;

	public static Time getInstance() {
		// Double-checked locking: the outer test skips the lock once the instance exists. The
		// inner test keeps two threads that both saw null from each creating an instance.
		if (INSTANCE == null) {
			synchronized (Time.class) {
				if (INSTANCE == null) {
					INSTANCE = new Time();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * utc and create differ only in the format and method tables they pass; both pass null for the
	 * first four arguments.
	 */
	public final TimeScaleValueFunction scale = new TimeScaleValueFunction() {
        @Override
        public DateTimeScale utc() {
            return new DateTimeScale(null, null, null, null, DateTimeScale.utcFormat, DateTimeScale.utcMethods, DateTimeScale.utcMethodsYear);
        }
        @Override
        public DateTimeScale create() {
            return new DateTimeScale(null, null, null, null, DateTimeScale.localFormat, DateTimeScale.localMethods, DateTimeScale.localMethodsYear);
        }
    };
	public final TimeFormat format = new TimeFormat(Locale.DEFAULT_LOCALE);
	public final TimeInterval day = Day.INSTANCE;
	public final TimeInterval hour = Hour.INSTANCE;
	public final TimeInterval month = Month.INSTANCE;
	public final TimeInterval year = Year.INSTANCE;
	public final TimeInterval second = Second.INSTANCE;
	public final TimeInterval minute = Minute.INSTANCE;
	public final TimeInterval millisecond = Millisecond.INSTANCE;
	/**
	 * Each TimeRangeImpl builds its own utc twin in its constructor, so every range here has one.
	 */
	public final TimeRange days = new TimeRangeImpl(day);
	public final TimeRange years = new TimeRangeImpl(year);
	public final TimeRange months = new TimeRangeImpl(month);
	public final TimeRange hours = new TimeRangeImpl(hour);
	public final TimeRange minutes = new TimeRangeImpl(minute);
	public final TimeRange seconds = new TimeRangeImpl(second);
	/**
	 * week and weeks are the same objects as sunday and sundays, not separate instances.
	 */
	public final TimeInterval sunday = new Week(0);
	public final TimeInterval week = sunday;
	public final TimeInterval monday = new Week(1);
	public final TimeInterval tuesday = new Week(2);
	public final TimeInterval wednesday = new Week(3);
	public final TimeInterval thursday = new Week(4);
	public final TimeInterval friday = new Week(5);
	public final TimeInterval saturday = new Week(6);
	public final TimeRange sundays = new TimeRangeImpl(sunday);
	public final TimeRange weeks = sundays;
	public final TimeRange mondays = new TimeRangeImpl(monday);
	public final TimeRange tuesdays = new TimeRangeImpl(tuesday);
	public final TimeRange wednesdays = new TimeRangeImpl(wednesday);
	public final TimeRange thursdays = new TimeRangeImpl(thursday);
	public final TimeRange fridays = new TimeRangeImpl(friday);
	public final TimeRange saturdays = new TimeRangeImpl(saturday);
	public final WeekOfYear sundayOfYear = new WeekOfYear(0);
	public final WeekOfYear weekOfYear = sundayOfYear;
	public final WeekOfYear mondayOfYear = new WeekOfYear(1);
	public final WeekOfYear tuesdayOfYear = new WeekOfYear(2);
	public final WeekOfYear wednesdayOfYear = new WeekOfYear(3);
	public final WeekOfYear thursdayOfYear = new WeekOfYear(4);
	public final WeekOfYear fridayOfYear = new WeekOfYear(5);
	public final WeekOfYear saturdayOfYear = new WeekOfYear(6);

	private Time() {}

	@FunctionClass("create")
	public interface TimeScaleValueFunction
	{
		DateTimeScale create();
		DateTimeScale utc();
	}

	/**
	 * hasRangeMethod is final and returns false here, while TimeInterval and TimeIntervalUTC
	 * return true.
	 */
	public abstract class TimeRange implements TimeRangeValueFunction {
		protected ITimeInterval interval;
		/**
		 * Set only by TimeRangeImpl, so the utc field of a TimeRangeUTC stays null.
		 */
		public TimeRange utc;
		public TimeRange(ITimeInterval interval) {
			this.interval = interval;
		}
		public ITimeInterval getInterval() {
			return interval;
		}
		@Override
		public ArrayEx<Object> getValue(IDate start, IDate stop, int step) {return interval.range(start, stop, step);}
		@Override
		public final boolean hasRangeMethod() {return false;}
	}

	private class TimeRangeImpl extends TimeRange {

		public TimeRangeImpl(TimeInterval interval) {
			super(interval);
			utc = new TimeRangeUTC(interval);
		}
	}

	private class TimeRangeUTC extends TimeRange {

		public TimeRangeUTC(TimeInterval i) {
			super(i);
			// Replaces the interval stored by super with a UTC wrapper, so getValue runs the
			// delegate on DateUTC copies.
			interval = new TimeIntervalUTC(i);
		}
	}

	public class WeekOfYear implements WeekOfYearValueFunction
	{
		private final int weekIndex;

		private WeekOfYear(int index) {
			this.weekIndex = index;
		}
		
		@Override
		public int get(IDate date) { 
			// day is the weekday of the year's floored first date.
			int day = Time.getInstance().year.getValue(date).getDay();
			// With a first weekday of 3 and weekIndex 0, a dayOfYear of 4 gives (4 + 3 % 7) / 7 =
			// 1.
			return (int)Math.floor((Time.getInstance().dayOfYear(date) + (day + (7 - weekIndex)) % 7) / 7);			
		}
	}
	
	@FunctionClass("get")
	@SwiftClosure("get")
	private interface WeekOfYearValueFunction {
		int get(IDate date);
	}
	
	/**
	 * Delegates to TimeUtil, which Week.number also uses, so both count days the same way.
	 */
	public int dayOfYear(IDate date) {
		return TimeUtil.dayOfYear(date);
	}
}
