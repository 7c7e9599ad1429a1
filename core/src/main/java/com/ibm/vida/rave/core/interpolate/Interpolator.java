package com.ibm.vida.rave.core.interpolate;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Maps a parameter t in [0, 1] to a value between two end values (t = 0 gives the start, t = 1 the end).
 *
 * @param <T> the type of the interpolated values
 */
@FunctionClass("interpolate")
@SwiftClosure("interpolate")
public interface Interpolator<T> {
	/**
	 * Nothing here restricts t to [0, 1], and the number interpolations extrapolate linearly
	 * beyond it.
	 */
	T interpolate(double t);
}
