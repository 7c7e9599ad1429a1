/*
 * Stand-in (stubs/) for the rendering-service host API type IRSColor: a colour value. Its
 * toString() is the CSS colour text ("#rrggbb", or "rgba(r, g, b, a)" when not opaque).
 * ColorUtil creates them.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSColor {

	/** @return the red component, 0..255 */
	int getRed();

	/** @return the green component, 0..255 */
	int getGreen();

	/** @return the blue component, 0..255 */
	int getBlue();

	/** @return the opacity, 0 (transparent) .. 1 (opaque) */
	double getAlpha();
}
