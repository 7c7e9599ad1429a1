/*
 * String keywords for CSS properties and values, plus length unit conversion factors expressed in
 * inches.
 */
package com.ibm.vida.rave.core.internal.css;

public final class CSSConstants
{
	public static final String TRANSFORM = "transform";

	public static final String ID = "id";

	public static final String IMPORTANT = "important";

	public static final String INITIAL = "initial";

	public static final String INHERIT = "inherit";

	public static final String NONE = "none";

	public static final String TRANSPARENT = "transparent";

	/**
	 * Pixels per inch, so a length in inches times 96 gives pixels.
	 */
	public final static double IN_PX = 96.0d;

	/**
	 * Inches per unit: a point is 1/72 inch and a pica 1/6, while the centimetre and millimetre
	 * factors are 1/2.54 and 1/25.4.
	 */
	public final static double PT_IN = 0.0138888889d;

	public final static double PC_IN = 0.1666666667d;

	public final static double CM_IN = 0.3937007874d;

	public final static double MM_IN = 0.0393700787d;

	public final static String NORMAL = "normal";

	public final static String BOLD = "bold";

	public final static String OBLIQUE = "oblique";

	public final static String ITALIC = "italic";

	public final static String BOLDER = "bolder";

	public final static String LIGHTER = "lighter";
	
	public final static String SMALLCAPS = "small-caps";
}
