package com.ibm.vida.rave.core.graphicUtils;

/**
 * This class holds the measurements of some text.
 */
public class TextMetrics {

	/**
	 * Width of the text
	 */
	public double width = 0;

	/**
	 * Value for the text in pixels, specifies expected maximum height of the box for the region that begins at the point where the text is going to be rendered.
	 */
	public Double actualBoundingBoxAscent = 0.0;

	/**
	 * Value for the text in pixels, specifies expected maximum height of the box for the region that ends at the point where the text is going to be rendered.
	 *
	 */
	public Double actualBoundingBoxDescent = 0.0;

}
