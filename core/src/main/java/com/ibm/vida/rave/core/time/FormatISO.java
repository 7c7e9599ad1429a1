/*
 * Formats and parses dates in ISO form with milliseconds and a trailing Z. getValue casts its
 * input to IDate and calls toISOString. parse builds a native Date from the text. toString renders
 * the pattern through the shared Time formatter.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class FormatISO implements TimeFormatter {
    @Override
    public String toString() {
        return Time.getInstance().format.create("%Y-%m-%dT%H:%M:%S.%LZ").toString();
    }

    @Override
    public IDate parse(String s) {
        if (s == null) return null;
        Date d = new Date(s);
        // A string the native Date cannot read yields a NaN date, and null is returned for it, the
        // same result as null input.
        return !ObjectConverter.isNaN(d) ? d : null;
    }

    @Override
    @SwiftMethodOverload(skip=true)
    public String getValue(Object context, Object obj, int index, int length) {
        return ((IDate)obj).toISOString();
    }
}
