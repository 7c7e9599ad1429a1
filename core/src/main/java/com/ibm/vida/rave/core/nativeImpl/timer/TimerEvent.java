package com.ibm.vida.rave.core.nativeImpl.timer;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * A callback of the {@link Timer}.
 */
@FunctionClass("run")
@SwiftClosure("run")
public interface TimerEvent {

	/**
	 * @param elapsed the milliseconds since the callback became due
	 * @return true when done, false to be called again
	 */
	boolean run(double elapsed);
}
