/*
 * Serves locale formats through one lazily created shared instance. The en-US definition is built
 * once, when the class loads, by createDefaultLocale. getDefault caches a single formatter for
 * that definition, while locale(...) builds a new formatter on every call. Both getInstance and
 * getDefault use double-checked locking on volatile fields, so a thread never sees a half-built
 * object.
 */
package com.ibm.vida.rave.core.locale;

/**
 * d3.locale: creates the number, time and bidi formats of a locale definition.
 */
public final class Locale implements LocaleValueFunction {

	/** The en-US locale, the default of Rave.format and Rave.time.format. */
	public static final LocaleObject DEFAULT_LOCALE = createDefaultLocale();

	private static volatile Locale INSTANCE;

	private volatile LocaleFormatter defaultFormatter;

	private Locale() {
	}

	public static Locale getInstance() {
		// The unsynchronized check skips the lock once the instance exists; the second check
		// inside the lock stops two racing threads from each creating one.
		if (INSTANCE == null) {
			synchronized (Locale.class) {
				if (INSTANCE == null) {
					INSTANCE = new Locale();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * @return the formats of the locale definition
	 */
	@Override
	public LocaleFormatter locale(LocaleObject locale) {
		// Nothing is cached here, so each call for the same definition builds its own formatter.
		return new LocaleFormatter(locale);
	}

	/**
	 * @return the formats of the default (en-US) locale
	 */
	public LocaleFormatter getDefault() {
		if (defaultFormatter == null) {
			synchronized (this) {
				if (defaultFormatter == null) {
					defaultFormatter = new LocaleFormatter(DEFAULT_LOCALE);
				}
			}
		}
		return defaultFormatter;
	}

	/**
	 * The array orders matter: days start at Sunday and months at January, because the formatter
	 * indexes them with the day-of-week and the zero-based month.
	 */
	private static LocaleObject createDefaultLocale() {
		LocaleObject locale = new LocaleObject();
		locale.decimal = ".";
		locale.thousands = ",";
		locale.grouping = new double[] { 3 };
		locale.currency = new String[] { "$", "" };
		locale.dateTime = "%a %b %e %X %Y";
		locale.date = "%m/%d/%Y";
		locale.time = "%H:%M:%S";
		locale.periods = new String[] { "AM", "PM" };
		locale.days = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		locale.shortDays = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
		locale.months = new String[] { "January", "February", "March", "April", "May", "June", "July", "August",
				"September", "October", "November", "December" };
		locale.shortMonths = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
				"Nov", "Dec" };
		return locale;
	}
}
