package com.ibm.vida.rave.core.nativeImpl.time;

import java.util.regex.Pattern;

/**
 * Recognizes the date strings that {@link Date#parse(String)} accepts (those JavaScript's
 * Date.parse reads): ISO 8601 dates and date-times, US dates (month/day/year), "Jan 5, 2014" and
 * the form of {@link Date#toString()} without its zone name.
 */
final class DateUtil {

    /**
     * Z, or a sign and two hour digits with optional minutes, with or without a colon: "+05",
     * "+0530", "+05:30". Only an uppercase Z is recognized.
     */
    private static final String ZONE = "(Z|[+-]\\d\\d(:?\\d\\d)?)";
    private static final String ISO_DATE = "\\d{4}-\\d{1,2}-\\d{1,2}";
    /**
     * Hours and minutes take one or two digits each. Seconds and milliseconds are appended per
     * entry below.
     */
    private static final String TIME = "\\d{1,2}:\\d{1,2}";
    // the names of the default (en-US) locale, which Date.parse reads with
    private static final String SHORT_MONTH = "(?i:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)";
    private static final String MONTH = "(?i:January|February|March|April|May|June|July|August|September|October|November|December)";
    private static final String SHORT_DAY = "(?i:Sun|Mon|Tue|Wed|Thu|Fri|Sat)";

    /** Regular expressions of the known forms, each with its time format template. */
    private static final Object[][] FORMATS = {
            { "\\d{4}", "%Y" },
            { "\\d{4}-\\d{1,2}", "%Y-%m" },
            { ISO_DATE, "%Y-%m-%d" },
            { ISO_DATE + "[T ]" + TIME, "%Y-%m-%dT%H:%M" },
            { ISO_DATE + "[T ]" + TIME + ":\\d{1,2}", "%Y-%m-%dT%H:%M:%S" },
            { ISO_DATE + "[T ]" + TIME + ":\\d{1,2}\\.\\d{1,3}", "%Y-%m-%dT%H:%M:%S.%L" },
            { ISO_DATE + "[T ]" + TIME + ZONE, "%Y-%m-%dT%H:%M%Z" },
            { ISO_DATE + "[T ]" + TIME + ":\\d{1,2}" + ZONE, "%Y-%m-%dT%H:%M:%S%Z" },
            { ISO_DATE + "[T ]" + TIME + ":\\d{1,2}\\.\\d{1,3}" + ZONE, "%Y-%m-%dT%H:%M:%S.%L%Z" },
            { "\\d{1,2}/\\d{1,2}/\\d{4}", "%m/%d/%Y" },
            { "\\d{1,2}/\\d{1,2}/\\d{4} " + TIME, "%m/%d/%Y %H:%M" },
            { "\\d{1,2}/\\d{1,2}/\\d{4} " + TIME + ":\\d{1,2}", "%m/%d/%Y %H:%M:%S" },
            { SHORT_MONTH + " \\d{1,2}, \\d{4}", "%b %d, %Y" },
            { MONTH + " \\d{1,2}, \\d{4}", "%B %d, %Y" },
            { SHORT_DAY + " " + SHORT_MONTH + " \\d{1,2} \\d{4}", "%a %b %d %Y" },
            { SHORT_DAY + " " + SHORT_MONTH + " \\d{1,2} \\d{4} " + TIME + ":\\d{1,2}", "%a %b %d %Y %H:%M:%S" },
            { SHORT_DAY + " " + SHORT_MONTH + " \\d{1,2} \\d{4} " + TIME + ":\\d{1,2} GMT[+-]\\d{4}",
                    "%a %b %d %Y %H:%M:%S GMT%Z" } };

    /**
     * Holds the compiled forms in the order of FORMATS, so a match at index i takes the template
     * FORMATS[i][1].
     */
    private static final Pattern[] PATTERNS = new Pattern[FORMATS.length];

    static {
        for (int i = 0; i < FORMATS.length; i++) {
            PATTERNS[i] = Pattern.compile((String) FORMATS[i][0]);
        }
    }

    /** ISO dates without a time are read as UTC, as JavaScript does. */
    private static final Pattern UTC_RE = Pattern.compile("\\d{4}(-\\d{1,2}(-\\d{1,2})?)?|.*Z");

    private static final Pattern ISO_BLANK_RE = Pattern.compile(ISO_DATE + " ");

    private DateUtil() {
    }

    /**
     * @return the time format template that reads the date string, or null if its form is unknown
     */
    static String determineDateFormat(String string) {
        // Each pattern must cover the whole string, so "2014-01-05T10:30" matches only the
        // date-time entry and not the bare date.
        for (int i = 0; i < PATTERNS.length; i++) {
            if (PATTERNS[i].matcher(string).matches()) {
                String template = (String) FORMATS[i][1];
                // the ISO forms may separate date and time by a blank
                return ISO_BLANK_RE.matcher(string).lookingAt() ? template.replace('T', ' ') : template;
            }
        }
        // Leading or trailing blanks also end here, because no pattern allows them.
        return null;
    }

    /**
     * @return true if the date string is to be read in UTC rather than in local time
     */
    static boolean isUTC(String string) {
        // Besides date-only ISO strings, anything ending in Z matches, e.g. "2014-01-05T10:30Z". A
        // numeric offset such as "+01:00" does not match.
        return UTC_RE.matcher(string).matches();
    }
}
