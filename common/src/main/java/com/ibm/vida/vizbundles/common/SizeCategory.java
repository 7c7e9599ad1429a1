/*
 * Three size categories whose toString() gives a lowercase string, e.g. Medium gives "medium".
 */
package com.ibm.vida.vizbundles.common;

public enum SizeCategory {
	Small("small"), Medium("medium"), Large("large");

	private final String css;

	SizeCategory(String _css) {
		css = _css;
	}
	
	@Override
	public String toString() {
		return this.css;
	}
}
