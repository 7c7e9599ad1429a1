/*
 * Stand-in (stubs/) for the rendering-service host API type IRSNumberProperty: a property whose
 * value is a number.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSNumberProperty extends IRSValueProperty<Number> {
}
