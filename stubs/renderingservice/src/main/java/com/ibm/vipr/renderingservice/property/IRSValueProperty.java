/*
 * Stand-in (stubs/) for the rendering-service host API type IRSValueProperty: one property of a
 * renderer's IRSProperties, its value and its state. A property is dirty when its value changed
 * since the last render: the host clears the dirty state once a render has completed, so the
 * renderer sees every change in its next render however often it reads the value before.
 * An inactive property does not apply (the host greys it out).
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSValueProperty<T> {

	/** @return the full name of the property, e.g. "itemAxis.title.visible" */
	String getName();

	/** @return the value (null when the property has none) */
	T getValue();

	/** @return the value, as getValue(); used for reads outside a render (capabilities, deprecated properties) */
	T peekValue();

	/** @return whether the value changed since the last completed render */
	boolean isDirty();

	boolean isActive();

	void setActive(boolean _active);
}
