/*
 * Function form of an interval: getValue maps a date to the start of its interval, and
 * TimeInterval and TimeIntervalUTC both implement it as floor.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass(value="getValue", contextInvocation=false)
@SwiftClosure("getValue")
public interface TimeIntervalFunction
{
	IDate getValue(IDate start);
}
