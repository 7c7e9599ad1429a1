/*
 * Legend layout direction; each constant carries a lowercase name returned by getName.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

public enum LegendOrientation {
	Horizontal("horizontal"), Vertical("vertical");

	private final String name;

	private LegendOrientation(String _name) {
		this.name = _name;
	}

	public String getName() {
		return name;
	}

}
