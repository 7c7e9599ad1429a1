/*
 * Stand-in (stubs/) for the rendering-service host API type IDeprecatedProperty: a property that
 * is no longer a renderer property of its own, but is read from and written to current ones.
 */
package com.ibm.vipr.renderingservice.property;

import java.util.List;
import java.util.Map;

public interface IDeprecatedProperty<T> {

	/** @return the names of the current properties the deprecated one is made of */
	List<String> getAffectedBy();

	/** @return the value of the deprecated property, computed from the current ones */
	T evaluate(IRSProperties _properties, T _currentValue);

	/** Puts into _result the values of the current properties that setting _value means. */
	void setValue(IRSProperties _properties, T _value, Map<String, Object> _result);
}
