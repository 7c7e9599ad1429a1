/*
 * Enumerates decoration names, from filter and selection states to forecast and fitted-line
 * overlays.
 */
package com.ibm.vida.vizbundles.common.decoration;

public enum Decoration {
	
	filtered,
	hasAnnotations,
	hasSelection,
	highlighted,
	keydriver,
	selected,
	forecast,
	forecastLowConfidence,
	forecastHighConfidence,
	baseLines,
	trendLines,
	polyFitLines
}
