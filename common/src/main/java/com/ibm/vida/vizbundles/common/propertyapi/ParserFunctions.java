/*
 * Supplies a property parser that rewrites the layout values rotate90 and rotate45 to vertical and
 * rotate, and returns the original value for any other input.
 */
package com.ibm.vida.vizbundles.common.propertyapi;

import com.ibm.vipr.renderingservice.property.IPropertyParser;

public class ParserFunctions {

	public static IPropertyParser<String> itemAxisLayoutModeParser() {
		IPropertyParser<String> layoutModeParser = (original, newValue, context) -> {
			switch ((String) newValue) {
			case "rotate90":
				return "vertical";
			case "rotate45":
				return "rotate";
			default:
				return original;
			}
		};
		return layoutModeParser;
	}
}
