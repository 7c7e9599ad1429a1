package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.selector.Selector;

/**
 * Setters return this so a legend can be configured in one chained call before render; getUsedSize
 * reports a single extent, width or height, depending on how the legend laid itself out.
 */
public interface ILegend{

	/**
	 * Render the legend
	 */
	void render(Selector _node);

	/**
	 * Set dimensions of the legend.
	 *
	 * All the legend must have provided its dimension
	 * (because some legend will be horizontal or vertical depending
	 * of their dimensions). This also allow to have responsive
	 * legend that can adjust its marker size depending of
	 * available size.
	 *
	 * @param _width
	 * @param _height
	 * @return this (method chaining)
	 */
	ILegend setDimensions(double _width, double _height);

	/**
	 * Set Origin of the legend.
	 *
	 * @param _x
	 * @param _y
	 * @return this (method chaining)
	 */
	ILegend setOrigin(double _x, double _y);

	/**
	 * Return the legend's width or height
	 * used for its display
	 *
	 * @return used legend's width or height in pixels
	 */
	double getUsedSize();

	/**
	 * Return if the legend is visible.
	 *
	 */
	boolean isVisible();

}
