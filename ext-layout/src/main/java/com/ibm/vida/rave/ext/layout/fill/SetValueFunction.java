package com.ibm.vida.rave.ext.layout.fill;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * A function that sets values on a node, such as the size {@link FillLayout#cellSize(SetValueFunction)} gives it.
 *
 * @param <T> the type of the node
 */
@FunctionClass("set")
public interface SetValueFunction<T> {
	/**
	 * Called once for each node; the function's effect is what it changes on the node.
	 */
	void set(T node);
}
