/*
 * Stand-in (stubs/) for the rendering-service host API type IRSLengthProperty: a property whose
 * value is a length.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSLengthProperty extends IRSValueProperty<Length> {
}
