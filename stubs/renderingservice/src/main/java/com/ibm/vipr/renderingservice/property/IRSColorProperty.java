/*
 * Stand-in (stubs/) for the rendering-service host API type IRSColorProperty: a property whose
 * value is a colour.
 */
package com.ibm.vipr.renderingservice.property;

import com.ibm.vipr.renderingservice.api.IRSColor;

public interface IRSColorProperty extends IRSValueProperty<IRSColor> {
}
