/*
 * Stand-in (stubs/) for the rendering-service host API type IRSEnumProperty: a property whose
 * value is one of a set of names.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSEnumProperty extends IRSValueProperty<String> {
}
