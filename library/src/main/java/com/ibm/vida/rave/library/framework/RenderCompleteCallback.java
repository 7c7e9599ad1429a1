package com.ibm.vida.rave.library.framework;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Called once a render has finished, including all the transitions it started.
 */
@FunctionClass("renderComplete")
@SwiftClosure("renderComplete")
public interface RenderCompleteCallback
{
	/**
	 * See Controller.render(RenderCompleteCallback) for when this runs.
	 */
	public void renderComplete();
}
