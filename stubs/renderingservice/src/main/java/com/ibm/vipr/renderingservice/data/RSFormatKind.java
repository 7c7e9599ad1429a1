/*
 * Stand-in (stubs/) for the rendering-service host API type RSFormatKind: the purpose a caption or
 * value is formatted for.
 */
package com.ibm.vipr.renderingservice.data;

public enum RSFormatKind {
	/** Text shown as a label (axis ticks, legend entries, data labels). */
	Label
}
