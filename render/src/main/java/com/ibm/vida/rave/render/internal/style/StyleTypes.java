/*
 * Integer codes returned by getType to tell the style subclasses apart; each value is distinct.
 */
package com.ibm.vida.rave.render.internal.style;

public class StyleTypes {
	
	public static final int FILL = 1000;
	public static final int LINEAR_GRADIENT = 1001;
	public static final int RADIAL_GRADIENT = 1002;
	public static final int STROKE = 1003;
	public static final int SHADOW = 1004;

}
