package com.ibm.vida.rave.library.framework;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Called by a bundle component just before it executes, with the component itself.
 */
@FunctionClass("callback")
@SwiftClosure("callback")
public interface ComponentCallback
{
	/**
	 * Receives the component about to execute. Its type() tells which kind it is.
	 */
	public void callback(BundleComponent component);
}
