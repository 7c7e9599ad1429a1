/*
 * Stand-in (stubs/) for the rendering-service host API type IRSValueProperty: one property of a
 * renderer's IRSProperties, its value and its state. A property is dirty when its value changed
 * since the renderer last read it with getValue(); peekValue() reads it without clearing that.
 * An inactive property does not apply (the host greys it out).
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSValueProperty<T> {

	/** @return the full name of the property, e.g. "itemAxis.title.visible" */
	String getName();

	/** @return the value, and marks the property as read (no longer dirty) */
	T getValue();

	/** @return the value, leaving the dirty state as it is */
	T peekValue();

	/** @return whether the value changed since it was last read with getValue() */
	boolean isDirty();

	boolean isActive();

	void setActive(boolean _active);
}
