/*
 * Stand-in (stubs/) for the rendering-service host API type IRSBooleanProperty: a property whose
 * value is a boolean.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSBooleanProperty extends IRSValueProperty<Boolean> {
}
