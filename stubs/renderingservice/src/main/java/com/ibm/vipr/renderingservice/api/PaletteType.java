/*
 * Stand-in (stubs/) for the rendering-service host API type PaletteType: the kind of a palette
 * property, categorical or continuous.
 */
package com.ibm.vipr.renderingservice.api;

public enum PaletteType {
	Cat,
	Cont
}
