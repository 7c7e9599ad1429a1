/*
 * Function contract that turns a raw style value into its parsed form, given the style's numeric
 * id and property name.
 */
package com.ibm.vida.rave.render.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass("convert")
@SwiftClosure("convert")
public interface StyleValueConverter {
	
	Object convert(int id, String property, Object value);
	
}
