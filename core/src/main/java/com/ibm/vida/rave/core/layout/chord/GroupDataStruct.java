package com.ibm.vida.rave.core.layout.chord;

/** Used for the x- or y- axis of the matrix */
public class GroupDataStruct {

	/** The label to display for this group */
	public Object label;
	/** the color for the given group on the x/y axis */
	public Object color;

	/** The original data attributed to it's position within the matrix */
	public Object groupOriginalData;
}
