/*
 * Stand-in (stubs/) for the rendering-service host API type IRSFormatter: formats values as text.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSFormatter {

	String format(Object _value);
}
