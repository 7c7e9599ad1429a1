/*
 * Callback combining a B and a C argument into a result of type A.
 */
package com.ibm.vida.rave.core.functions;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("getValue")
public interface TwoParamValueFunction<A,B,C> {
	
	A getValue(B firstValue, C secondValue);

}
