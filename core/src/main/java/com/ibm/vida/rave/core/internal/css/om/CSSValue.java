package com.ibm.vida.rave.core.internal.css.om;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * A parsed CSS value.
 */
public abstract class CSSValue {

	/**
	 * Receives the items of a value list or style declaration.
	 */
	@FunctionClass("handle")
	@SwiftClosure("handle")
	public interface CSSValueHandler {
		/**
		 * @param name the name of the item (property or function name), or null
		 * @param value the item
		 * @param index the position of the item
		 */
		void handle(String name, CSSValue value, int index);
	}

	/** The name of the value (the function name of a function value), or null. */
	final String name;

	/**
	 * Only classes in this package can create values. The name is null for values that have no
	 * function name.
	 */
	CSSValue(String name) {
		this.name = name;
	}
}
