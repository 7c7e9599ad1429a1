/*
 * Stand-in (stubs/) for the rendering-service host API type IRSPaletteProperty: a colour palette
 * property, categorical (IRSCatPaletteProperty) or continuous (IRSContPaletteProperty). Its
 * value is the palette definition as the host holds it; renderers use the typed getters.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSPaletteProperty extends IRSValueProperty<Object> {

	/** @return the name of the data slot whose data the palette colours */
	String getSlot();
}
