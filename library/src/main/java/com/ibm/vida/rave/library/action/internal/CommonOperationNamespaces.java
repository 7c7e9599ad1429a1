package com.ibm.vida.rave.library.action.internal;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

/**
 * Constants relating to common operation namespaces
 */

public class CommonOperationNamespaces {
	
	/**
	 * Constant for selectable bundles namespace
	 */
	@InlineStringConstant
	public static final String ACTION_NAMESPACE_SELECTION = "__rave_bundle_action_selection__";

	/**
	 * Transition namespace for highlight operations, kept distinct from the selection namespace.
	 */
	@InlineStringConstant
	public static final String ACTION_NAMESPACE_HIGHLIGHT = "__rave_bundle_action_highlight__";
}
