/*
 * A function object that yields a projection when called with no arguments.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("create")
public interface PlaneProjectionFactory {

	Projection create();

}
