package com.ibm.vida.rave.core.locale;

import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * 
 * interface representing the value function for number format
 * returned from <code>NumberFormat</code>
 *
 */
public interface NumberFormatter extends ValueFunction<Object, String> {
}
