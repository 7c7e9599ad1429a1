package com.ibm.vida.rave.core.interpolate;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Creates an interpolator between two values, or returns null when it does not handle them.
 *
 * @param <T> the type of the end values
 */
@FunctionClass("create")
@SwiftClosure("create")
public interface InterpolatorFactory<T> {
	/**
	 * Returning null lets the registry ask the next factory, going from the last added to the
	 * first.
	 */
	Interpolator<T> create(T a, T b);
}
