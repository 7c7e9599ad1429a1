/*
 * Stand-in (stubs/) for the rendering-service host API type IRSFontProperty: a property whose
 * value is a font.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSFontProperty extends IRSValueProperty<Font> {
}
