/*
 * Re-declares java.lang.Runnable's run method under an interface annotated as a function class.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("run")
public interface Runnable extends java.lang.Runnable {
	public void run();
}
