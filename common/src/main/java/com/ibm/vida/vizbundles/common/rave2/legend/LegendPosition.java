/*
 * Enumerates the legend placements, each carrying a lowercase name; parse maps a string back to
 * its constant by exact, case-sensitive name match and returns null when nothing matches.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

public enum LegendPosition {
	Top("top"),
	Right("right"),
	Bottom("bottom"),
	Left("left"),
	Auto("auto");
	
	public static LegendPosition parse(String _name) {
		for (LegendPosition alignment : values()) {
			if (alignment.getName().equals(_name)) {
				return alignment;
			}
		}
		return null;
	}
	
	private String name;
	
	private LegendPosition(String _name) {
		name = _name;
	}
	
	public String getName() {
		return name;
	}
}
