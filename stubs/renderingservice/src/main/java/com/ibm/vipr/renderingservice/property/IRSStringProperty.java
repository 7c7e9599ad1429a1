/*
 * Stand-in (stubs/) for the rendering-service host API type IRSStringProperty: a property whose
 * value is a text.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSStringProperty extends IRSValueProperty<String> {
}
