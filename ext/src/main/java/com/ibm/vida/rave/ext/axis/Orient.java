package com.ibm.vida.rave.ext.axis;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

/**
 * String constants for the four axis orientations. GridComponentUtil.orient accepts only these
 * values and ignores any other.
 */
public class Orient {
	/**
	 * Represents a bottom axis orientation
	 */
	 @InlineStringConstant
	public static final String BOTTOM_ORIENTATION = "bottom";
	/**
	 * Represents a top axis orientation
	 */
	 @InlineStringConstant
	public static final String TOP_ORIENTATION = "top";
	/**
	 * Represents a left axis orientation
	 */
	 @InlineStringConstant
	public static final String LEFT_ORIENTATION = "left";

	/**
	 * Represents a right axis orientation
	 */
	 @InlineStringConstant
	public static final String RIGHT_ORIENTATION = "right";

}
