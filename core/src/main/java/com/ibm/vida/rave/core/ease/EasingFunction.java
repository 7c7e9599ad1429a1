package com.ibm.vida.rave.core.ease;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Maps the normalized time of a transition, in [0, 1], to its eased progress.
 */
@FunctionClass("ease")
@SwiftClosure("ease")
public interface EasingFunction {
	/**
	 * Values inside (0, 1) may leave [0, 1]; "back" goes below 0 near the start.
	 */
	double ease(double t);
}
