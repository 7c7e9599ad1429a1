/*
 * Stand-in (stubs/) for the rendering-service host API type IPropertyParser: a renderer's parser
 * of the values set on one property.
 */
package com.ibm.vipr.renderingservice.property;

@FunctionalInterface
public interface IPropertyParser<T> {

	/**
	 * @param _parsedValue the value as the host parsed it
	 * @param _raw the value as it was set
	 * @param _oldValue the current value of the property
	 * @return the value the property takes
	 */
	T parseValue(T _parsedValue, Object _raw, T _oldValue);
}
