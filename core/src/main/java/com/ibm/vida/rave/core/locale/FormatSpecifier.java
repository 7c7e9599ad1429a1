/*
 * Contract for turning a specifier string into a value function that renders data as text;
 * NumberFormat implements it.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.selector.ValueFunction;

@FunctionClass(value = "create", contextInvocation = false)
@SwiftClosure("create")
public interface FormatSpecifier {
	public ValueFunction<Object, String> create(String specifier);
}
