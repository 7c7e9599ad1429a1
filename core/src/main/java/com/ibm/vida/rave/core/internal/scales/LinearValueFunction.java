/*
 * Strategy interface that builds a one-argument scale function from domain and range lists and two
 * interpolator factories; Bilinear and Polylinear implement it.
 */
package com.ibm.vida.rave.core.internal.scales;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;

import java.util.List;

@FunctionClass("getValue")
@SwiftClosure("getValue")
public interface LinearValueFunction {
    /**
     * uninterpolate is built on domain values and interpolate on range values.
     */
    SingleValueFunction<Object, Object> getValue(List<Object> domain, List<Object> range, InterpolatorFactory<Object> uninterpolate, InterpolatorFactory<Object> interpolate );
}
