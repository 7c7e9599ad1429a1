/*
 * Stand-in (stubs/) for the rendering-service host API type IRSProperties: the properties of a
 * renderer, by name. The typed getters return null when the renderer has no property of that
 * name and type. Iterating gives all the properties.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSProperties extends Iterable<IRSValueProperty<?>> {

	/** @return the named property, whatever its type, or null */
	IRSValueProperty<?> get(String _name);

	IRSBooleanProperty getBoolean(String _name);

	IRSColorProperty getColor(String _name);

	IRSStringProperty getString(String _name);

	IRSEnumProperty getEnum(String _name);

	IRSFontProperty getFont(String _name);

	IRSNumberProperty getNumber(String _name);

	IRSLengthProperty getLength(String _name);

	IRSCatPaletteProperty getCatPalette(String _name);

	IRSContPaletteProperty getContPalette(String _name);
}
