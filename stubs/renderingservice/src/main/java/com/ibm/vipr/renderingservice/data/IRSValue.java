/*
 * Stand-in (stubs/) for the rendering-service host API type IRSValue: a continuous datum.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSValue extends IRSDatum {

	/** @return the value (a Number for RSValueType.Numeric), null when missing */
	Object getValue();

	RSValueType getValueType();
}
