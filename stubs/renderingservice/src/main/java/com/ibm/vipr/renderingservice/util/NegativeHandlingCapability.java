/*
 * Stand-in (stubs/) for the rendering-service host API type NegativeHandlingCapability: how an
 * aggregation treats negative values (see Capability.aggregate).
 */
package com.ibm.vipr.renderingservice.util;

public enum NegativeHandlingCapability {
	/** Negative values are aggregated apart from positive ones (stacked below zero). */
	Separate,
	/** Negative values are aggregated together with positive ones. */
	Aggregate
}
