/*
 * Stand-in (stubs/) for the rendering-service host API type AggregationCapability: how a renderer
 * aggregates the values of a slot (see Capability.aggregate).
 */
package com.ibm.vipr.renderingservice.util;

public enum AggregationCapability {
	/** Values of the same group are summed (stacking). */
	Sum,
	/** Values are accumulated along the categories (running total). */
	Accumulate
}
