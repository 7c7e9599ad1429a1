/*
 * Formats dates from a %-template and parses strings written in that template, using one locale's
 * names. The constructor precompiles case-insensitive name regexes, plus maps from lowercased name
 * to index. create and utc.create return Formatters that differ only in UTC handling. format
 * copies literal text and expands each directive through formatField, recursing for %c, %x and %X.
 * parse fills a Fields record via parseFields, parseField and parseNumberField; each step returns
 * the next string position, or -1 on a mismatch. A Calendar then turns the fields into a date.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.vida.rave.core.internal.time.TimeUtil;
import com.ibm.vida.rave.core.nativeImpl.format.Requote;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.time.DateUTC;
import com.ibm.vida.rave.core.time.IDate;
import com.ibm.vida.rave.core.time.Time;
import com.ibm.vida.rave.core.time.TimeFormatter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * d3.time.format of a locale: creates formatters (and parsers) of dates from a template such as
 * "%Y-%m-%d", in local time, or in UTC through {@link #utc}.
 */
public class TimeFormat extends TimeFormatSpecifier {

	private static final Pattern NUMBER_RE = Pattern.compile("^\\s*\\d+");
	/**
	 * Matches either "Z" or a sign with two hour digits, followed optionally by two minute digits
	 * with or without a colon, such as "+05:30" or "-0800".
	 */
	private static final Pattern ZONE_RE = Pattern.compile("^(Z)|^([+-]\\d\\d)(?::?(\\d\\d))?", Pattern.CASE_INSENSITIVE);

	private final LocaleObject locale;
	private final Pattern dayRe, dayAbbrevRe, monthRe, monthAbbrevRe;
	private final Map<String, Integer> dayLookup, dayAbbrevLookup, monthLookup, monthAbbrevLookup, periodLookup;

	/** The formats of this locale that work in UTC. */
	public final TimeFormatSpecifier utc;

	public TimeFormat(LocaleObject locale) {
		this.locale = locale;
		// Each regex and its lookup come from the same array, so a matched name maps back to its
		// array position; for example, the first day name gives 0, matching getDay.
		dayRe = namesRe(locale.days);
		dayLookup = lookup(locale.days);
		dayAbbrevRe = namesRe(locale.shortDays);
		dayAbbrevLookup = lookup(locale.shortDays);
		monthRe = namesRe(locale.months);
		monthLookup = lookup(locale.months);
		monthAbbrevRe = namesRe(locale.shortMonths);
		monthAbbrevLookup = lookup(locale.shortMonths);
		periodLookup = lookup(locale.periods);
		// The UTC formats share this locale's regexes and lookups and differ only in the flag
		// passed to Formatter.
		utc = new TimeFormatSpecifier() {
			@Override
			public TimeFormatter create(String template) {
				return new Formatter(template, true);
			}
		};
	}

	/**
	 * @return a local time formatter for the template
	 */
	@Override
	public TimeFormatter create(String template) {
		return new Formatter(template, false);
	}

	private static Pattern namesRe(String[] names) {
		StringBuilder sb = new StringBuilder("^(?:");
		for (int i = 0; i < names.length; i++) {
			// Names are requoted so that regex metacharacters in them match literally. Alternation
			// takes the first alternative that matches, so the array order decides between names
			// that share a prefix.
			sb.append(i > 0 ? "|" : "").append(Requote.requote(names[i]));
		}
		return Pattern.compile(sb.append(')').toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static Map<String, Integer> lookup(String[] names) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < names.length; i++) {
			// Keys are lowercased so that case-insensitive regex matches can be looked up; a
			// duplicated name keeps its last index.
			map.put(names[i].toLowerCase(), i);
		}
		return map;
	}

	/** A formatter of one template; also parses strings written in it. */
	private class Formatter implements TimeFormatter {
		private final String template;
		private final boolean isUtc;

		Formatter(String template, boolean isUtc) {
			this.template = template;
			this.isUtc = isUtc;
		}

		@Override
		public String getValue(Object context, Object data, int index, int groupIndex) {
			IDate date = ObjectConverter.toDate(data);
			// For UTC, the instant is rewrapped as a DateUTC so that the field getters read UTC
			// values.
			return format(template, isUtc ? new DateUTC(date.getTime()) : date);
		}

		@Override
		public IDate parse(String string) {
			return TimeFormat.this.parse(template, string, isUtc);
		}

		@Override
		public String toString() {
			return template;
		}
	}

	// formatting

	private String format(String template, IDate date) {
		StringBuilder sb = new StringBuilder();
		int n = template.length();
		// i starts at -1 because the loop pre-increments it; j marks where pending literal text
		// begins.
		int i = -1;
		int j = 0;
		while (++i < n) {
			if (template.charAt(i) == '%') {
				sb.append(template, j, i);
				if (++i >= n) {
					break;
				}
				char c = template.charAt(i);
				String pad = padOf(c);
				// A pad modifier is used only when a directive letter follows it; for example,
				// "%-d" on day 5 gives "5" and "%_H" on hour 5 gives " 5".
				if (pad != null && i + 1 < n) {
					c = template.charAt(++i);
				}
				// The default fill is a space for %e and a zero otherwise, so day 5 gives "05"
				// with %d and " 5" with %e.
				String formatted = formatField(c, date, pad != null ? pad : c == 'e' ? " " : "0");
				// An unknown directive prints its own letter, so "%q" yields "q".
				sb.append(formatted != null ? formatted : String.valueOf(c));
				j = i + 1;
			}
		}
		if (j < n) {
			sb.append(template, j, n);
		}
		return sb.toString();
	}

	/** The pad modifiers: %-d no padding, %_d space padding, %0d zero padding. */
	private static String padOf(char c) {
		switch (c) {
		case '-':
			return "";
		case '_':
			return " ";
		case '0':
			return "0";
		default:
			return null;
		}
	}

	private static String pad(int value, String fill, int width) {
		// The width counts only digits and the sign goes before the fill, so pad(-5, "0", 2) is
		// "-05"; an empty fill gives no padding.
		String sign = value < 0 ? "-" : "";
		String string = Integer.toString(Math.abs(value));
		StringBuilder sb = new StringBuilder(sign);
		for (int k = string.length(); k < width; k++) {
			sb.append(fill);
		}
		return sb.append(string).toString();
	}

	private String formatField(char c, IDate d, String p) {
		switch (c) {
		case 'a':
			return locale.shortDays[d.getDay()];
		case 'A':
			return locale.days[d.getDay()];
		case 'b':
			return locale.shortMonths[d.getMonth()];
		case 'B':
			return locale.months[d.getMonth()];
		case 'c':
			return format(locale.dateTime, d);
		case 'd':
		case 'e':
			return pad(d.getDate(), p, 2);
		case 'H':
			return pad(d.getHours(), p, 2);
		case 'I':
			// A 12-hour clock, where hours 0 and 12 both show 12 and hour 13 shows "01".
			return pad(d.getHours() % 12 == 0 ? 12 : d.getHours() % 12, p, 2);
		case 'j':
			return pad(1 + TimeUtil.dayOfYear(d), p, 3);
		case 'L':
			return pad(d.getMilliseconds(), p, 3);
		case 'm':
			return pad(d.getMonth() + 1, p, 2);
		case 'M':
			return pad(d.getMinutes(), p, 2);
		case 'p':
			return locale.periods[d.getHours() >= 12 ? 1 : 0];
		case 'S':
			return pad(d.getSeconds(), p, 2);
		case 'U':
			return pad(Time.getInstance().sundayOfYear.get(d), p, 2);
		case 'w':
			return Integer.toString(d.getDay());
		case 'W':
			return pad(Time.getInstance().mondayOfYear.get(d), p, 2);
		case 'x':
			return format(locale.date, d);
		case 'X':
			return format(locale.time, d);
		case 'y':
			return pad(d.getFullYear() % 100, p, 2);
		case 'Y':
			return pad(d.getFullYear() % 10000, p, 4);
		case 'Z':
			int z = d.getTimezoneOffset();
			// For example, an offset of 300 gives "-0500" and an offset of -330 gives "+0530".
			return (z > 0 ? "-" : "+") + pad(Math.abs(z) / 60, "0", 2) + pad(Math.abs(z) % 60, "0", 2);
		case '%':
			return "%";
		default:
			return null;
		}
	}

	// parsing

	/** The fields read from a string; null for the fields it does not give. */
	private static final class Fields {
		/**
		 * Fields the string leaves out default to 1 January 1900 at midnight.
		 */
		int y = 1900, m = 0, d = 1, H = 0, M = 0, S = 0, L = 0;
		Integer Z, p, j, w, U, W;
	}

	private IDate parse(String template, String string, boolean isUtc) {
		Fields d = new Fields();
		// The whole string must be consumed, so trailing text fails the parse just as a -1 does.
		if (string == null || parseFields(d, template, string, 0) != string.length()) {
			return null;
		}
		if (d.p != null) {
			// Folds the period into the hour: "12 AM" gives 0 and "3 PM" gives 15.
			d.H = d.H % 12 + d.p * 12;
		}
		// with a zone, the fields are read as UTC and then shifted by the zone
		Calendar date = Calendar.getInstance(isUtc || d.Z != null ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		// Clearing stops fields that are never set from taking the current time.
		date.clear();
		if (d.j != null) {
			// The day of the year is set as a day of January, and the lenient Calendar rolls it
			// over; for example, 45 becomes 14 February.
			date.set(d.y, 0, d.j);
		} else if (d.W != null || d.U != null) {
			// Without a weekday, %W defaults to Monday (1) and %U to Sunday (0).
			int w = d.w != null ? d.w : d.W != null ? 1 : 0;
			date.set(d.y, 0, 1);
			int day = date.get(Calendar.DAY_OF_WEEK) - 1;
			// For example, with 1 January on a Sunday (day 0), %U week 1 and weekday 0 give 0 + 7
			// - 6 = day 1.
			date.set(d.y, 0, d.W != null ? (w + 6) % 7 + d.W * 7 - (day + 5) % 7 : w + d.U * 7 - (day + 6) % 7);
		} else {
			date.set(d.y, d.m, d.d);
		}
		// Z holds the negated hhmm, so adding it converts local time to UTC; for "+0530", Z is
		// -530, which moves H by -5 and M by -30.
		int z = d.Z != null ? d.Z : 0;
		date.set(Calendar.HOUR_OF_DAY, d.H + z / 100);
		date.set(Calendar.MINUTE, d.M + z % 100);
		date.set(Calendar.SECOND, d.S);
		date.set(Calendar.MILLISECOND, d.L);
		return new Date(date.getTimeInMillis());
	}

	/**
	 * Reads the fields of the template from the string, from position j.
	 * 
	 * @return the position after the last character read, or -1 if the string does not match
	 */
	private int parseFields(Fields date, String template, String string, int j) {
		int i = 0;
		int n = template.length();
		int m = string.length();
		while (i < n) {
			// Running out of string while template remains fails; an empty template returns j
			// unchanged.
			if (j >= m) {
				return -1;
			}
			char c = template.charAt(i++);
			if (c == '%') {
				if (i >= n) {
					return -1;
				}
				char t = template.charAt(i++);
				if (padOf(t) != null) {
					if (i >= n) {
						return -1;
					}
					t = template.charAt(i++);
				}
				// %c, %x and %X recurse into parseFields with the same Fields, so nested templates
				// fill the same record.
				j = parseField(t, date, string, j);
				if (j < 0) {
					return -1;
				}
			} else if (c != string.charAt(j++)) {
				return -1;
			}
		}
		return j;
	}

	private int parseField(char t, Fields date, String string, int i) {
		switch (t) {
		case 'a':
			return parseName(dayAbbrevRe, dayAbbrevLookup, string, i, date, 'w');
		case 'A':
			return parseName(dayRe, dayLookup, string, i, date, 'w');
		case 'b':
			return parseName(monthAbbrevRe, monthAbbrevLookup, string, i, date, 'm');
		case 'B':
			return parseName(monthRe, monthLookup, string, i, date, 'm');
		case 'c':
			return parseFields(date, locale.dateTime, string, i);
		case 'x':
			return parseFields(date, locale.date, string, i);
		case 'X':
			return parseFields(date, locale.time, string, i);
		case 'p':
			if (i + 2 > string.length()) {
				return -1;
			}
			// Exactly two characters are compared after lowercasing, so "pm" maps to 1.
			Integer period = periodLookup.get(string.substring(i, i + 2).toLowerCase());
			if (period == null) {
				return -1;
			}
			date.p = period;
			return i + 2;
		case 'Z':
			Matcher zone = ZONE_RE.matcher(string.substring(Math.min(i, string.length()), Math.min(i + 6, string.length())));
			if (!zone.lookingAt()) {
				return -1;
			}
			// "Z" gives 0. "+05:30" becomes "+0530", which parses to 530 and is stored as -530;
			// "-08" becomes "-0800" and is stored as 800.
			date.Z = zone.group(1) != null ? 0
					: -Integer.parseInt((zone.group(2) + (zone.group(3) != null ? zone.group(3) : "00")).replace("+", ""));
			return i + zone.end();
		case '%':
			return i < string.length() && string.charAt(i) == '%' ? i + 1 : -1;
		default:
			return parseNumberField(t, date, string, i);
		}
	}

	private int parseName(Pattern re, Map<String, Integer> lookup, String string, int i, Fields date, char field) {
		Matcher matcher = re.matcher(string.substring(i));
		if (!matcher.lookingAt()) {
			return -1;
		}
		int index = lookup.get(matcher.group().toLowerCase());
		if (field == 'w') {
			date.w = index;
		} else {
			date.m = index;
		}
		return i + matcher.end();
	}

	/** Reads a number of at most the field's width of digits (leading blanks allowed). */
	private int parseNumberField(char t, Fields date, String string, int i) {
		int width;
		switch (t) {
		case 'w':
			width = 1;
			break;
		case 'j':
		case 'L':
			width = 3;
			break;
		case 'Y':
			width = 4;
			break;
		case 'd':
		case 'e':
		case 'H':
		case 'I':
		case 'm':
		case 'M':
		case 'S':
		case 'U':
		case 'W':
		case 'y':
			width = 2;
			break;
		default:
			return -1;
		}
		// Only the field's width of characters is examined, and leading blanks count toward it;
		// for example, %Y on "20231" reads 2023 and %e on " 5" reads 5.
		Matcher matcher = NUMBER_RE.matcher(string.substring(i, Math.min(i + width, string.length())));
		if (!matcher.lookingAt()) {
			return -1;
		}
		int n = Integer.parseInt(matcher.group().trim());
		switch (t) {
		case 'w':
			date.w = n;
			break;
		case 'j':
			date.j = n;
			break;
		case 'L':
			date.L = n;
			break;
		case 'Y':
			date.y = n;
			break;
		case 'y':
			// Two-digit years 69 to 99 map to 1969 to 1999, and 00 to 68 map to 2000 to 2068.
			date.y = n + (n > 68 ? 1900 : 2000);
			break;
		case 'd':
		case 'e':
			date.d = n;
			break;
		case 'H':
		case 'I':
			date.H = n;
			break;
		case 'm':
			// Months are one-based in text but zero-based in Calendar.
			date.m = n - 1;
			break;
		case 'M':
			date.M = n;
			break;
		case 'S':
			date.S = n;
			break;
		case 'U':
			date.U = n;
			break;
		default:
			// Only W reaches this case, because the width switch has already rejected every other
			// letter.
			date.W = n;
			break;
		}
		return i + matcher.end();
	}
}
