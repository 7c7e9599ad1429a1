/*
 * Function form of a range: getValue lists dates from start toward stop at the given step.
 * Time.TimeRange implements it through an interval's range method.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.time.ITimeRangeProvider;

@FunctionClass(value="getValue", contextInvocation=false)
public interface TimeRangeValueFunction extends ITimeRangeProvider
{
	ArrayEx<Object> getValue(IDate start, IDate stop, int step);
}
