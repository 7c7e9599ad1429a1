/*
 * Formatter contract: getValue formats a value, parse turns text back into an IDate, and toString
 * renders the formatter's pattern.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.selector.ValueFunction;

public interface TimeFormatter extends ValueFunction<Object, String> {
    @Override
    String toString();
    IDate parse(String s);
}
