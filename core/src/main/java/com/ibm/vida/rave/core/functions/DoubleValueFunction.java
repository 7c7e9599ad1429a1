/*
 * Callback mapping a value of type T to a primitive double, annotated for closure generation.
 */
package com.ibm.vida.rave.core.functions;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass("getValue")
@SwiftClosure("getValue")
public interface DoubleValueFunction<T> {

	double getValue(T value);
}
