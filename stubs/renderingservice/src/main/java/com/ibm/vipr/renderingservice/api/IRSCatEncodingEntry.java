/*
 * Stand-in (stubs/) for the rendering-service host API type IRSCatEncodingEntry: one entry of a
 * categorical encoding (a legend swatch).
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSCatEncodingEntry {

	String getCaption();

	IRSColor getColor();

	/** @return the symbol shape of the swatch (e.g. "circle"), or null for the default */
	String getShape();
}
