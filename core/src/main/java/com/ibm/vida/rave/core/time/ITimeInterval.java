/*
 * Contract shared by the local intervals and their UTC wrapper. In TimeInterval, floor, step and
 * number are the primitives, and round, ceil, offset and range are built from them.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.time.ITimeRangeProvider;

public interface ITimeInterval extends ITimeRangeProvider {
	IDate round(IDate date);
	IDate ceil(IDate date);
	IDate offset(IDate date, int k);
	ArrayEx<Object> range(IDate t0, IDate t1, int dt);
	IDate floor(IDate date);
	void step(IDate date, int offset);
	int number(IDate date);
}
