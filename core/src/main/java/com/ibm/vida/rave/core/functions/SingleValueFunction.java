/*
 * Callback mapping one argument of type B to a result of type A.
 */
package com.ibm.vida.rave.core.functions;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("getValue")
public interface SingleValueFunction<A,B> {

	A getValue(B value);
}
