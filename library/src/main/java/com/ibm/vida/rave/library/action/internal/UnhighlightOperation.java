/*
 * Highlight-style operation whose default map is the caller's original style itself, not a copy;
 * null keeps the empty map.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;

public class UnhighlightOperation extends SetAttributes {
	
	UnhighlightOperation(OMap<String, Object> originalStyle) {
		if (originalStyle != null) {
			primaryStyleDefault = originalStyle;
		}
	}

}
