/*
 * Minimal projection contract: maps a point list to a projected point list and reports streaming
 * support.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.collections.ArrayEx;

@FunctionClass("project")
public interface BasicProjection {

	boolean supportStreaming();
	
	ArrayEx<Double> project(ArrayEx<Double> point);
	
}
