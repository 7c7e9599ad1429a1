/*
 * Stand-in (stubs/) for the rendering-service host API type RSValueType: the kind of a continuous
 * value, a number or missing.
 */
package com.ibm.vipr.renderingservice.data;

public enum RSValueType {
	Numeric,
	Missing
}
