package com.ibm.vida.rave.bundles.component;

/**
 * This class represents the size of an element used by the ChartLayout 
 * implementing classes should return the all the size information that can 
 * be used to align and layout chart elements. Sizable represents a size of an
 * element from a an angular orientation of either left, right top or bottom 
 */
public interface ChartLayoutSizable{
	
	/**
	 * Type codes returned by getSizableType, for example LEGEND is 2.
	 */
	final int NUMERIC_AXIS = 0;
	final int CATEGORICAL_AXIS = 1;
	final int LEGEND = 2;
	
	/**
	 * 
	 * @return type of the sizable component. one of NUMERIC_AXIS, 
	 *         CATEGORICAL_AXIS, LEGEND
	 */
	public int getSizableType();
	
	/**
	 * One of left, right, top or bottom, the side the sizable occupies.
	 */
	public String getSizableOrientation();
	
	/**
	 * Gets the size without the spills
	 */
	public double getPreferredSize();
	
	/**
	 * Gets the size of the spill over
	 */
	public double getSpillOverSize();
	
}
