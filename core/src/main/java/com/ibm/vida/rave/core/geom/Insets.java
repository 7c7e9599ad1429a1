package com.ibm.vida.rave.core.geom;

/**
 * Insets (padding) on the four sides. A side that was never set is null (undefined), so that
 * users can fill in their defaults.
 */
public class Insets
{
	/**
	 * Boxed Integer, so that null can mean "not set".
	 */
	public Integer top;
	public Integer left;
	public Integer bottom;
	public Integer right;
}
