/*
 * Three data layouts, each with a lowercase text form that parse and toString convert between.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

public enum DataHandlingEnum {
	Tabular,
	Hierarchical,
	Stacked;


	/**
	 * Matching is exact and case-sensitive, so null, "Tabular" or unknown text give null.
	 */
	public static DataHandlingEnum parse(String _enumString) {
		if (_enumString == null) {
			return null;
		}

		switch (_enumString) {
			case "tabular":
				return Tabular;

			case "hierarchical":
				return Hierarchical;

			case "stacked":
				return Stacked;

			default:
				return null;
		}
	}


	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
